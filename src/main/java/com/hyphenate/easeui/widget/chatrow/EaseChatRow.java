/*
 * Builds one chat message row from the sent or received layout and fills it from an EMMessage.
 * setUpView sends avatar, resend and bubble taps to the adapter's listener. It shows the nickname
 * only in group rows, and shows the status views only where the layout has them. It then calls
 * setUpBubble, which undoes what an earlier bind of this recycled row changed and picks the
 * content by message type. Images and videos go through showImage: it loads a local file with
 * Glide or, for a received message whose thumbnail is pending, shows a placeholder and has the SDK
 * fetch the thumbnail. Once the fetch succeeds, the whole list is refreshed on the main thread.
 */
package com.hyphenate.easeui.widget.chatrow;

import android.content.Context;
import android.graphics.Outline;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorrobex.uieasechat.R;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMLocationMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.chat.EMVoiceMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.utils.EaseUserUtils;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.util.Locale;

/**
 * The default message row: the sender's avatar and a bubble that shows the message by its type
 * (text, image, voice, video, file, location). Sent rows also show the send status, and a failed
 * one offers to resend.
 */
public class EaseChatRow extends LinearLayout {

    /**
     * Text colour for voice, video, file and unknown types; text and location messages take their
     * colours from Configs instead.
     */
    private static final int OTHER_TEXT_COLOR = 0xFF333333;

    private final ImageView avatar;
    private final TextView nick;
    private final View bubble;
    private final ImageView image;
    private final TextView text;
    private final ProgressBar progress;
    private final TextView resend;
    /**
     * Chosen by direction in the constructor; LOCATION rows swap in their own background, so
     * setUpBubble puts this one back on every bind.
     */
    private final int bubbleBackground;

    public EaseChatRow(Context context, boolean sent) {
        super(context);
        setOrientation(HORIZONTAL);
        // Sent rows sit at the end and received rows at the start, both pinned to the top.
        setGravity(Gravity.TOP | (sent ? Gravity.END : Gravity.START));
        int pad = UZUtility.dipToPix(8);
        setPadding(pad, pad / 2, pad, pad / 2);
        // The two layouts need not hold the same views. nick and progress come back null when
        // missing, and setUpView checks them before use; resend is used only when progress exists.
        LayoutInflater.from(context).inflate(sent ? R.layout.ease_row_sent : R.layout.ease_row_received, this);
        avatar = (ImageView) findViewById(R.id.ease_row_avatar);
        nick = (TextView) findViewById(R.id.ease_row_nick);
        bubble = findViewById(R.id.ease_row_bubble);
        image = (ImageView) findViewById(R.id.ease_row_image);
        text = (TextView) findViewById(R.id.ease_row_text);
        progress = (ProgressBar) findViewById(R.id.ease_row_progress);
        resend = (TextView) findViewById(R.id.ease_row_resend);
        bubbleBackground = sent ? R.drawable.ease_row_bubble_sent : R.drawable.ease_row_bubble_received;
    }

    public View getBubble() {
        return bubble;
    }

    public TextView getTextView() {
        return text;
    }

    /** Shows the message: avatar, nickname (group rows), status (sent rows) and bubble. */
    public void setUpView(final EMMessage message, final EaseChatMessageAdapter adapter) {
        // The handlers below call this listener without a null check, so taps need the adapter to
        // hold a non-null one.
        final EaseChatMessageAdapter.MessageListItemClickListener listener = adapter.getListener();
        final String from = message.getFrom();
        setUpAvatar(from, adapter.getAvatar(message));
        // Listeners are replaced on each bind, so a recycled row reports the message it shows now,
        // not the one it first showed.
        avatar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAvatarClick(from);
            }
        });
        avatar.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onAvatarLongClick(from);
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        if (nick != null) {
            nick.setVisibility(adapter.isGroup() ? VISIBLE : GONE);
            nick.setText(adapter.getNickname(from));
        }
        if (progress != null) {
            EMMessage.Status status = message.status();
            // CREATE and INPROGRESS show the spinner, FAIL shows the resend button, and any other
            // status shows neither.
            progress.setVisibility(status == EMMessage.Status.INPROGRESS || status == EMMessage.Status.CREATE ? VISIBLE : GONE);
            resend.setVisibility(status == EMMessage.Status.FAIL ? VISIBLE : GONE);
            resend.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onResendClick(message);
                }
            });
        }
        bubble.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBubbleClick(message);
            }
        });
        bubble.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onBubbleLongClick(message, v);
                return true;
            }
        });
        setUpBubble(message, adapter);
    }

    /** Configs.avatarSize dp a side, Configs.avaterCorner dp corners. */
    private void setUpAvatar(String username, String path) {
        // Changes the params the inflated layout already gave the avatar, so it must have some.
        // The width and height are set equal, giving a square of Configs.avatarSize.
        ViewGroup.LayoutParams params = avatar.getLayoutParams();
        params.width = UZUtility.dipToPix(Configs.avatarSize);
        params.height = params.width;
        avatar.setLayoutParams(params);
        final int corner = UZUtility.dipToPix(Configs.avaterCorner);
        // Clips through the view outline, so the loaded image gets the corners whatever it is. The
        // outline reads the view's size when asked, and outline clipping needs API 21 or later.
        avatar.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), corner);
            }
        });
        avatar.setClipToOutline(true);
        EaseUserUtils.setUserAvatar(getContext(), username, path, avatar);
    }

    private void setUpBubble(EMMessage message, EaseChatMessageAdapter adapter) {
        // These resets come first because a recycled row may carry state from another type:
        // LOCATION swaps the background, image types hide the text, and TXT and LOCATION change
        // its size and colour.
        bubble.setBackgroundResource(bubbleBackground);
        image.setVisibility(GONE);
        // Cancels a Glide load still pending for this ImageView, so a late result for the previous
        // message cannot land in it.
        Glide.clear(image);
        text.setVisibility(VISIBLE);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        text.setTextColor(OTHER_TEXT_COLOR);
        Context context = getContext();
        switch (message.getType()) {
            case TXT:
                text.setText(((EMTextMessageBody) message.getBody()).getMessage());
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configs.txtFontSize);
                text.setTextColor(Configs.txtFontColor);
                break;
            case IMAGE: {
                EMImageMessageBody body = (EMImageMessageBody) message.getBody();
                // An image falls back from its thumbnail to the full local file; the text is
                // hidden so the bubble shows only the picture.
                showImage(message, body.thumbnailLocalPath(), body.getLocalUrl(),
                        body.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING, adapter);
                text.setVisibility(GONE);
                break;
            }
            case VOICE: {
                int length = ((EMVoiceMessageBody) message.getBody()).getLength();
                // Matched against the adapter's playing id; setPlayingMsgId notifies the list, so
                // this row is rebound with the playing string.
                boolean playing = message.getMsgId() != null && message.getMsgId().equals(adapter.getPlayingMsgId());
                text.setText(context.getString(playing ? R.string.ease_row_voice_playing : R.string.ease_row_voice, length));
                break;
            }
            case VIDEO: {
                EMVideoMessageBody body = (EMVideoMessageBody) message.getBody();
                // A video has no full-file fallback, only its local thumbnail or the placeholder,
                // and its text stays visible for the duration.
                showImage(message, body.getLocalThumb(), null,
                        body.thumbnailDownloadStatus() == EMFileMessageBody.EMDownloadStatus.PENDING, adapter);
                int seconds = body.getDuration();
                text.setText(context.getString(R.string.ease_row_video,
                        String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)));
                break;
            }
            case FILE: {
                EMFileMessageBody body = (EMFileMessageBody) message.getBody();
                text.setText(context.getString(R.string.ease_row_file, body.displayName(),
                        Formatter.formatFileSize(context, body.getFileSize())));
                break;
            }
            case LOCATION:
                bubble.setBackgroundResource(R.drawable.ease_row_bubble_location);
                text.setText(((EMLocationMessageBody) message.getBody()).getAddress());
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, Configs.locFontSize);
                text.setTextColor(Configs.locFontColor);
                break;
            default:
                // Other types get an empty bubble rather than keeping the previous message's text.
                text.setText("");
                break;
        }
    }

    /**
     * Shows the thumbnail, else the local file; a received message whose thumbnail is not yet
     * fetched shows a placeholder and fetches it.
     */
    private void showImage(EMMessage message, String thumb, String local, boolean thumbPending,
                           final EaseChatMessageAdapter adapter) {
        image.setVisibility(VISIBLE);
        // The thumbnail wins. Either path counts only if it names an existing regular file, so a
        // null, empty or stale path falls through to the placeholder.
        String path = isFile(thumb) ? thumb : isFile(local) ? local : null;
        if (path != null) {
            Glide.with(getContext()).load(new File(path)).into(image);
            return;
        }
        image.setImageResource(R.drawable.ease_row_image_placeholder);
        // Only a received message whose thumbnail is still PENDING triggers a fetch; anything else
        // keeps the placeholder.
        if (message.direct() == EMMessage.Direct.RECEIVE && thumbPending) {
            // The callback is set on the message, not the row, so on success it refreshes
            // whichever rows now show that message. Errors and progress are ignored, which leaves
            // the placeholder in place.
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    // The callback may arrive on another thread, and adapter updates belong on the
                    // main thread, hence the post. The rebind that follows finds the thumbnail
                    // file and loads it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                }

                @Override
                public void onProgress(int progress, String status) {
                }
            });
            // The fetch starts only after the callback is in place, so its completion cannot be
            // missed.
            EMClient.getInstance().chatManager().downloadThumbnail(message);
        }
    }

    private static boolean isFile(String path) {
        // A null or empty path, a directory or a missing file all give false.
        return path != null && path.length() > 0 && new File(path).isFile();
    }
}
