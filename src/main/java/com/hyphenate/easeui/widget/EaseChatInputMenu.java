/*
 * The constructor inflates the layout, builds the emoji row and wires each primary-menu button;
 * init must then be called to set the listener and apply MyConfig. The emoji and more buttons
 * toggle their panels, and the voice toggle swaps the text field for the hold-to-talk button.
 * Touches on that button drive startRecording and stopRecording, which share recorder, voiceFile
 * and recordStart; recorder is non-null only between a successful start and the next stop. Text
 * goes out through onSendMessage and a finished recording through onVoiceRecorded.
 */
package com.hyphenate.easeui.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.uieasechat.R;
import com.hyphenate.easeui.MyConfig;

import java.io.File;

/**
 * The chat screen's input area: the primary menu (text, hold-to-talk voice, emoji, more, send),
 * a row of emoji and the extend menu. What the user sends goes to the ChatInputMenuListener.
 */
public class EaseChatInputMenu extends LinearLayout {

    public interface ChatInputMenuListener {
        /** The send button was pressed with this non-empty text. */
        void onSendMessage(String content);

        /** A voice message of at least one second was recorded to path. */
        void onVoiceRecorded(String path, int seconds);
    }

    /**
     * Code points turned into strings by Character.toChars; values above 0xFFFF become two chars.
     */
    private static final int[] EMOJI = {0x1F600, 0x1F602, 0x1F60A, 0x1F60D, 0x1F609, 0x1F60E,
            0x1F622, 0x1F621, 0x1F44D, 0x1F44F, 0x1F64F, 0x1F389, 0x2764};

    private final EaseChatPrimaryMenu primaryMenu;
    private final View emojiBar;
    private final EaseChatExtendMenu extendMenu;
    private ChatInputMenuListener listener;
    /**
     * True while the hold-to-talk button replaces the text field.
     */
    private boolean voiceMode;
    private MediaRecorder recorder;
    private File voiceFile;
    /**
     * elapsedRealtime at the start of recording, used for the length in seconds.
     */
    private long recordStart;

    public EaseChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.ease_chat_input_menu, this);
        primaryMenu = (EaseChatPrimaryMenu) findViewById(R.id.ease_chat_primary_menu);
        emojiBar = findViewById(R.id.ease_chat_emoji_bar);
        extendMenu = (EaseChatExtendMenu) findViewById(R.id.ease_chat_extend_menu);
        ViewGroup emojiContainer = (ViewGroup) findViewById(R.id.ease_chat_emoji_container);
        for (int codePoint : EMOJI) {
            final String emoji = new String(Character.toChars(codePoint));
            TextView item = (TextView) LayoutInflater.from(context).inflate(R.layout.ease_chat_emoji_item, emojiContainer, false);
            item.setText(emoji);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditText edit = primaryMenu.editText;
                    // getSelectionStart is -1 when the field has no cursor, so max(…, 0) inserts
                    // at the start instead of failing.
                    edit.getText().insert(Math.max(edit.getSelectionStart(), 0), emoji);
                }
            });
            emojiContainer.addView(item);
        }
        primaryMenu.editText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping into the text closes the panels so the keyboard is not shown alongside
                // them.
                hideExtendMenuContainer();
            }
        });
        primaryMenu.sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = primaryMenu.editText.getText().toString();
                // Whitespace-only text is not sent; text that is sent keeps its spaces, and the
                // field is not cleared here.
                if (content.trim().length() > 0 && listener != null) {
                    listener.onSendMessage(content);
                }
            }
        });
        primaryMenu.voiceToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVoiceMode(!voiceMode);
            }
        });
        primaryMenu.emojiButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before hideExtendMenuContainer, which also hides the emoji row; otherwise a
                // second tap could never close it.
                boolean show = emojiBar.getVisibility() != VISIBLE;
                hideExtendMenuContainer();
                // Leaves voice mode so the text field the emoji go into is visible.
                setVoiceMode(false);
                emojiBar.setVisibility(show ? VISIBLE : GONE);
            }
        });
        primaryMenu.moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before hiding for the same reason as the emoji button.
                boolean show = extendMenu.getVisibility() != VISIBLE;
                hideExtendMenuContainer();
                // The keyboard is hidden so it does not cover the extend menu.
                hideKeyboard();
                extendMenu.setVisibility(show ? VISIBLE : GONE);
            }
        });
        primaryMenu.speakButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onSpeakTouch(event);
            }
        });
    }

    /** Sets the listener and applies MyConfig's hideVoice and hideEmoticon. */
    public void init(ChatInputMenuListener listener) {
        this.listener = listener;
        // Both buttons are shown again when the config no longer hides them.
        primaryMenu.voiceToggle.setVisibility(MyConfig.getInstance().isHideVoice() ? GONE : VISIBLE);
        primaryMenu.emojiButton.setVisibility(MyConfig.getInstance().isHideEmoticon() ? GONE : VISIBLE);
    }

    public EaseChatPrimaryMenu getPrimaryMenu() {
        return primaryMenu;
    }

    /** Adds an extend-menu item; nameRes and drawableRes may be 0 (no name, placeholder icon). */
    public void registerExtendMenuItem(int nameRes, int drawableRes, int itemId,
                                       EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        // Zero falls back to the placeholder icon.
        Drawable icon = getResources().getDrawable(drawableRes != 0 ? drawableRes : R.drawable.ease_chat_extend_default, null);
        extendMenu.registerMenuItem(name(nameRes), icon, itemId, listener);
    }

    /** Adds an extend-menu item with its own icon; a null icon shows the placeholder. */
    public void registerExtendMenuItem(int nameRes, Bitmap icon, int itemId,
                                       EaseChatExtendMenu.EaseChatExtendMenuItemClickListener listener) {
        if (icon == null) {
            // A null bitmap takes the resource path with 0, which shows the placeholder.
            registerExtendMenuItem(nameRes, 0, itemId, listener);
        } else {
            extendMenu.registerMenuItem(name(nameRes), new BitmapDrawable(getResources(), icon), itemId, listener);
        }
    }

    private String name(int nameRes) {
        // Zero gives an empty name rather than a resource lookup.
        return nameRes != 0 ? getContext().getString(nameRes) : "";
    }

    /** Hides the extend menu and the emoji row. */
    public void hideExtendMenuContainer() {
        extendMenu.setVisibility(GONE);
        emojiBar.setVisibility(GONE);
    }

    private void setVoiceMode(boolean on) {
        voiceMode = on;
        primaryMenu.editText.setVisibility(on ? GONE : VISIBLE);
        primaryMenu.speakButton.setVisibility(on ? VISIBLE : GONE);
        primaryMenu.voiceToggle.setText(on ? R.string.ease_chat_keyboard : R.string.ease_chat_voice);
        if (on) {
            // Entering voice mode also closes the panels and the keyboard; leaving it changes only
            // the field and button.
            hideExtendMenuContainer();
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(primaryMenu.editText.getWindowToken(), 0);
    }

    /** Press starts recording, release sends, release above the button (or a cancel) drops it. */
    private boolean onSpeakTouch(MotionEvent event) {
        TextView speak = primaryMenu.speakButton;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Without the permission the touch is not consumed and nothing records; after
                // granting, the user presses again.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Permission can only be requested from an Activity context; otherwise the
                    // press simply does nothing.
                    if (getContext() instanceof Activity) {
                        ActivityCompat.requestPermissions((Activity) getContext(),
                                new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                    }
                    return false;
                }
                // Returns true even when starting fails, so the matching ACTION_UP reaches
                // stopRecording, which then only resets the button.
                if (startRecording()) {
                    speak.setText(R.string.ease_chat_release_to_send);
                    speak.setBackgroundResource(R.drawable.ease_chat_speak_recording);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (recorder != null) {
                    // Event coordinates are relative to the button, so y < 0 means the finger is
                    // above its top edge.
                    speak.setText(event.getY() < 0 ? R.string.ease_chat_release_to_cancel : R.string.ease_chat_release_to_send);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Releasing above the button (y < 0) drops the recording.
                stopRecording(event.getY() >= 0);
                return true;
            default:
                // Any other action, such as ACTION_CANCEL, drops the recording.
                stopRecording(false);
                return true;
        }
    }

    private boolean startRecording() {
        File dir = new File(getContext().getFilesDir(), "voice");
        dir.mkdirs();
        // A new file per recording, named by the current time in milliseconds.
        voiceFile = new File(dir, "voice_" + System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            recordStart = SystemClock.elapsedRealtime();
            return true;
        } catch (Exception e) {
            // On any setup failure the recorder is released and cleared, so the later
            // stopRecording returns early.
            recorder.release();
            recorder = null;
            Toast.makeText(getContext(), R.string.ease_chat_record_failed, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void stopRecording(boolean send) {
        TextView speak = primaryMenu.speakButton;
        speak.setText(R.string.ease_chat_hold_to_talk);
        speak.setBackgroundResource(R.drawable.ease_chat_speak_normal);
        if (recorder == null) {
            return;
        }
        // Whole seconds, truncated: 1999 ms gives 1 and is sent, 999 ms gives 0 and is dropped.
        int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
        boolean recorded = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, such
            // as right after start.
            recorder.stop();
        } catch (RuntimeException e) {
            recorded = false;
        }
        // Released whether or not stop succeeded, so the microphone is freed.
        recorder.release();
        recorder = null;
        if (send && recorded && seconds >= 1) {
            if (listener != null) {
                listener.onVoiceRecorded(voiceFile.getAbsolutePath(), seconds);
            }
            return;
        }
        // Anything not handed to the listener is deleted; the too-short toast appears only when
        // the user released to send.
        voiceFile.delete();
        if (send) {
            Toast.makeText(getContext(), R.string.ease_chat_record_too_short, Toast.LENGTH_SHORT).show();
        }
    }
}
