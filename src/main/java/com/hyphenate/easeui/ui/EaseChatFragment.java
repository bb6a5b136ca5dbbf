/*
 * Runs the chat screen for one conversation. onCreate settles its settings from the arguments and
 * the static Configs. setUpView builds the title bar, the input menu and the message list, and
 * fills the list from the SDK conversation twenty messages at a time. The messages list is the
 * adapter's data, and SDK listener callbacks post through handler to the main thread before they
 * touch it. Every send goes through sendMessage, which applies the chat type and extra attributes,
 * appends the message and answers the JavaScript listeners. Tapping a voice, image, video or file
 * message opens it, downloading received attachments first when needed.
 */
package com.hyphenate.easeui.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.ChatConfig;
import com.dorrobex.vuieasechat.UzUIEaseChat;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMFileMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.easeui.widget.EaseChatExtendMenu;
import com.hyphenate.easeui.widget.EaseChatInputMenu;
import com.hyphenate.easeui.widget.chatrow.EaseChatMessageAdapter;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The chat screen of one conversation: title bar, message list (oldest first, older pages load
 * when the list is scrolled to the top) and input menu. It reads the ChatActivity extras as
 * arguments; an empty one falls back to its Configs value. The helper, if set, hears taps and
 * adds message attributes and custom rows.
 */
public class EaseChatFragment extends EaseBaseFragment implements EMMessageListener {

    /**
     * The host sets this through setChatFragmentHelper. Every call site checks it for null, so the
     * screen works without one.
     */
    public interface EaseChatFragmentHelper {
        /** Adds attributes to a message about to be sent. */
        void onSetMessageAttributes(EMMessage message);

        /** The group-details button of a group chat was tapped. */
        void onEnterToChatDetails();

        /**
         * Called when a row's avatar is tapped. The tap also goes to Configs.AvatarListener
         * whether or not a helper is set.
         */
        void onAvatarClick(String username);

        void onAvatarLongClick(String username);

        /** Returns true when it handled the tap (the default action then does not run). */
        boolean onMessageBubbleClick(EMMessage message);

        /**
         * Only the helper reacts to a long press on a bubble; without a helper nothing happens.
         */
        void onMessageBubbleLongClick(EMMessage message, View view);

        /** Returns true when it handled the tap (the default action then does not run). */
        boolean onExtendMenuItemClick(int itemId, View view);

        /** Custom rows, or null. */
        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }

    /**
     * Number of messages loaded when the screen opens and on each scroll to the top.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Ids of the extend-menu items, registered in registerExtendMenuItem and switched on in
     * extendMenuItemClickListener.
     */
    private static final int ITEM_TAKE_PICTURE = 1;
    private static final int ITEM_PICTURE = 2;
    private static final int ITEM_LOCATION = 3;
    private static final int ITEM_VIDEO_RECORD = 4;
    /**
     * Request codes passed to startForResult. onActivityResult ignores any other code.
     */
    private static final int REQUEST_CODE_CAMERA = 2;
    private static final int REQUEST_CODE_LOCAL = 3;
    /**
     * Request code for the location permission. onRequestPermissionsResult tries the location send
     * again when the permission is granted.
     */
    private static final int REQUEST_CODE_LOCATION_PERMISSION = 2001;

    /** 1 chat, 2 group, 3 chat room. */
    protected int chatType;
    /**
     * The conversation id taken from the userId argument. It is the recipient of every message
     * created here and the key of the saved draft.
     */
    protected String toChatUsername;
    /** JSON text: user name → nickname. */
    protected String nickname;
    /** JSON text: user name → avatar path. */
    protected String groupAvatar;
    /**
     * CSS colour strings, parsed by UZUtility.parseCssColor. Each is applied only when it is
     * non-empty.
     */
    protected String titleColor;
    protected String bgColor;
    /**
     * When true, bg is a local image path; otherwise bg is a CSS colour.
     */
    protected boolean isPic;
    protected String bg;
    /** JSON text: {local, remote} or user name → avatar path. */
    protected String avater;
    protected EaseChatInputMenu inputMenu;
    protected ImageView iv_right;
    protected ImageView iv_his;
    protected ExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);

    protected EaseChatExtendMenu.EaseChatExtendMenuItemClickListener extendMenuItemClickListener =
            new EaseChatExtendMenu.EaseChatExtendMenuItemClickListener() {
                @Override
                public void onClick(int itemId, View view) {
                    // Closes the extend menu before anything else, so it closes whether the helper
                    // or the default handles the tap.
                    inputMenu.hideExtendMenuContainer();
                    if (helper != null && helper.onExtendMenuItemClick(itemId, view)) {
                        return;
                    }
                    switch (itemId) {
                        case ITEM_TAKE_PICTURE:
                            // No output file is given, so the camera returns either a uri or a
                            // small bitmap in the "data" extra. onActivityResult handles both.
                            startForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA);
                            break;
                        case ITEM_PICTURE:
                            // CATEGORY_OPENABLE limits the picker to content that openInputStream
                            // can read, which localPath needs in order to copy it.
                            startForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                                    .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_CODE_LOCAL);
                            break;
                        case ITEM_LOCATION:
                            sendLocationMessage();
                            break;
                        case ITEM_VIDEO_RECORD:
                            // The video-record item is left to JavaScript: only the conversation
                            // id goes to RecordButtonListener.
                            answer(Configs.RecordButtonListener, "conversationId", toChatUsername);
                            break;
                        default:
                            break;
                    }
                }
            };

    private EaseChatFragmentHelper helper;
    private String title;
    private boolean statusBarAppearance;
    private String navigationBarBg;
    private String backImg;
    private View titleBar;
    private TextView titleView;
    private ImageView backView;
    private ListView listView;
    private EMConversation conversation;
    private final List<EMMessage> messages = new ArrayList<>();
    private EaseChatMessageAdapter adapter;
    /**
     * Becomes false when a page comes back shorter than asked, or when there is nothing to anchor
     * on. The scroll listener then stops querying the database.
     */
    private boolean haveMoreData;
    /**
     * Non-null only while a voice message plays; stopVoice releases it.
     */
    private MediaPlayer player;
    /**
     * A main-thread handler. SDK callbacks post through it so the list and the adapter change only
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final EaseChatMessageAdapter.MessageListItemClickListener itemClickListener =
            new EaseChatMessageAdapter.MessageListItemClickListener() {
                @Override
                public void onBubbleClick(EMMessage message) {
                    // The default opening runs unless the helper claims the tap. download=true
                    // lets a received attachment be fetched once.
                    if (helper == null || !helper.onMessageBubbleClick(message)) {
                        openMessage(message, true);
                    }
                }

                @Override
                public void onBubbleLongClick(EMMessage message, View view) {
                    if (helper != null) {
                        helper.onMessageBubbleLongClick(message, view);
                    }
                }

                @Override
                public void onResendClick(EMMessage message) {
                    // A resend reuses the same message object. sendMessage appends it only when it
                    // is not already in the list, so no duplicate row appears.
                    sendMessage(message);
                }

                @Override
                public void onAvatarClick(String username) {
                    if (helper != null) {
                        helper.onAvatarClick(username);
                    }
                    // AvatarListener receives {username} even when a helper has already reacted.
                    answer(Configs.AvatarListener, "username", username);
                }

                @Override
                public void onAvatarLongClick(String username) {
                    if (helper != null) {
                        helper.onAvatarLongClick(username);
                    }
                }
            };

    protected void setChatFragmentHelper(EaseChatFragmentHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act as an empty bundle, so every value falls back to its default or
        // its Configs value. chatType defaults to 1, a one-to-one chat.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        toChatUsername = args.getString("userId");
        chatType = args.getInt("chatType", 1);
        // The title bar: the argument, else the last chat's (as HistoryFragment), else configureChat's.
        title = or(args.getString("title"), or(Configs.chat_title, Configs.chat_title_config));
        titleColor = or(args.getString("titleColor"), or(Configs.chat_titleColor, Configs.chat_titleColor_config));
        bgColor = or(args.getString("bgColor"), or(Configs.chat_bgColor, Configs.chat_bgColor_config));
        // The flag is on if any of the three sources sets it. Unlike the strings, no source takes
        // precedence.
        statusBarAppearance = args.getBoolean("statusBarAppearance", false) || Configs.statusBarAppearance
                || Configs.statusBarAppearance_config;
        navigationBarBg = or(args.getString("navigationBarBg"), or(Configs.navigationBarBg, Configs.navigationBarBg_config));
        backImg = or(args.getString("backImg"), or(Configs.backImg, Configs.backImg_config));
        // bg and isPic travel together. When the bg argument is empty, both come from Configs, so
        // an isPic argument has no effect without a bg argument.
        bg = args.getString("bg");
        isPic = args.getBoolean("isPic", false);
        if (TextUtils.isEmpty(bg)) {
            bg = Configs.chat_bg;
            isPic = Configs.chat_isPic;
        }
        avater = or(args.getString("avatar"), Configs.chat_avatar);
        groupAvatar = or(args.getString("groupAvatar"), Configs.chat_groupAvatar);
        nickname = or(args.getString("nickname"), Configs.chat_nickname);
    }

    /** value, or fallback when value is empty or an empty JSON object. */
    private static String or(String value, String fallback) {
        // For example, or("{}", "x") and or(" {} ", "x") give "x", while or("{\"a\":1}", "x")
        // keeps the value. A blank "  " is kept, because it trims to "" and not to "{}".
        return TextUtils.isEmpty(value) || "{}".equals(value.trim()) ? fallback : value;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ease_chat_fragment;
    }

    @Override
    protected void initView() {
        // getView() is non-null here because initView runs from onActivityCreated, after
        // onCreateView.
        View root = getView();
        titleBar = root.findViewById(R.id.ease_chat_title_bar);
        titleView = (TextView) root.findViewById(R.id.ease_chat_title);
        backView = (ImageView) root.findViewById(R.id.ease_chat_back);
        iv_right = (ImageView) root.findViewById(R.id.ease_chat_right);
        iv_his = (ImageView) root.findViewById(R.id.ease_chat_history);
        listView = (ListView) root.findViewById(R.id.ease_chat_list);
        inputMenu = (EaseChatInputMenu) root.findViewById(R.id.ease_chat_input_menu);
    }

    @Override
    protected void setUpView() {
        setUpTitleBar();
        // With no bg, the layout's own background stays. An image path that fails to load also
        // leaves it unchanged.
        if (!TextUtils.isEmpty(bg)) {
            if (isPic) {
                Bitmap bitmap = UZUtility.getLocalImage(bg);
                if (bitmap != null) {
                    listView.setBackground(new BitmapDrawable(getResources(), bitmap));
                }
            } else {
                listView.setBackgroundColor(UZUtility.parseCssColor(bg));
            }
        }
        inputMenu.init(new EaseChatInputMenu.ChatInputMenuListener() {
            @Override
            public void onSendMessage(String content) {
                // The field is cleared only when the send went ahead. With sending disabled, the
                // typed text stays in place.
                if (sendMessage(EMMessage.createTxtSendMessage(content, toChatUsername))) {
                    inputMenu.getPrimaryMenu().getEditText().setText("");
                }
            }

            @Override
            public void onVoiceRecorded(String path, int seconds) {
                sendMessage(EMMessage.createVoiceSendMessage(path, seconds, toChatUsername));
            }
        });
        registerExtendMenuItem();
        if (Configs.inputSave && toChatUsername != null) {
            // The draft comes from the "ease_chat_input" preferences. setSelection puts the cursor
            // after the restored text.
            String saved = inputPrefs().getString(toChatUsername, "");
            EditText edit = inputMenu.getPrimaryMenu().getEditText();
            edit.setText(saved);
            edit.setSelection(saved.length());
        }
        setUpMessageList();
    }

    private void setUpTitleBar() {
        // Without a configured title, the conversation id is shown.
        titleView.setText(TextUtils.isEmpty(title) ? toChatUsername : title);
        if (!TextUtils.isEmpty(titleColor)) {
            titleView.setTextColor(UZUtility.parseCssColor(titleColor));
        }
        if (!TextUtils.isEmpty(bgColor)) {
            titleBar.setBackgroundColor(UZUtility.parseCssColor(bgColor));
        }
        // A bar image that loads replaces the colour set just above, because setBackground
        // overrides the background colour.
        Bitmap barImage = UZUtility.getLocalImage(navigationBarBg);
        if (barImage != null) {
            titleBar.setBackground(new BitmapDrawable(getResources(), barImage));
        }
        Bitmap back = UZUtility.getLocalImage(backImg);
        // Without a back image, the localized back word is drawn into a bitmap in the title
        // colour. setTextColor must therefore have run first.
        backView.setImageBitmap(back != null ? back : wordBitmap(getString(R.string.ease_chat_back)));
        ViewGroup.LayoutParams params = backView.getLayoutParams();
        // MyConfig holds dp values, and they are converted to pixels here; the default is 40 dp on
        // each side.
        params.width = UZUtility.dipToPix(MyConfig.getInstance().getBackWide());
        params.height = UZUtility.dipToPix(MyConfig.getInstance().getBackHigh());
        backView.setLayoutParams(params);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                getActivity().finish();
            }
        });
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists from API 23 and gives dark status-bar icons. It
        // is ORed in so that the flags already set stay on.
        if (statusBarAppearance && Build.VERSION.SDK_INT >= 23) {
            View decor = getActivity().getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // Both buttons start hidden. Here only a group chat shows the right button, which calls
        // the helper's details callback.
        iv_his.setVisibility(View.GONE);
        iv_right.setVisibility(View.GONE);
        // A right button configured without an image (ChatFragment) keeps this word.
        iv_right.setImageBitmap(wordBitmap(getString(chatType == 2 ? R.string.ease_chat_details : R.string.ease_chat_more)));
        if (chatType == 2) {
            iv_right.setVisibility(View.VISIBLE);
            iv_right.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (helper != null) {
                        helper.onEnterToChatDetails();
                    }
                }
            });
        }
    }

    /** A title-bar button without an image shows its word, drawn in the title colour. */
    private Bitmap wordBitmap(String word) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The word is 16 sp, converted to pixels with the display metrics.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        paint.setColor(titleView.getCurrentTextColor());
        Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Both sizes are held at 1 or more because Bitmap.createBitmap throws on a zero size, as
        // an empty word would give.
        int width = Math.max(1, (int) Math.ceil(paint.measureText(word)));
        int height = Math.max(1, metrics.descent - metrics.ascent);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Putting the baseline at -ascent places the top of the glyphs at y = 0. For example,
        // ascent -15 and descent 4 give a bitmap 19 px high with the baseline at 15.
        new Canvas(bitmap).drawText(word, 0, -metrics.ascent, paint);
        return bitmap;
    }

    /** The base items: take picture, picture, location, video record, unless hidden. */
    protected void registerExtendMenuItem() {
        MyConfig config = MyConfig.getInstance();
        // Registration order sets the menu order. Take-picture and picture are hidden through
        // MyConfig; location and video record through Configs.
        if (!config.isHideTaking()) {
            registerItem(R.string.ease_chat_take_picture, config.getTaking(), R.drawable.ease_chat_take_picture, ITEM_TAKE_PICTURE);
        }
        if (!config.isHideImage()) {
            registerItem(R.string.ease_chat_picture, config.getImage(), R.drawable.ease_chat_picture, ITEM_PICTURE);
        }
        if (!Configs.hideLocation) {
            registerItem(R.string.ease_chat_location, config.getLocation(), R.drawable.ease_chat_location, ITEM_LOCATION);
        }
        if (!Configs.hideVideoRecordButton) {
            registerItem(R.string.ease_chat_video_record, config.getVideoRecord(), R.drawable.ease_chat_video_record, ITEM_VIDEO_RECORD);
        }
    }

    /** A configured icon file wins over the built-in drawable. */
    private void registerItem(int nameRes, String iconPath, int drawableRes, int itemId) {
        // An empty or unreadable path loads no bitmap, so the item falls back to drawableRes.
        Bitmap icon = UZUtility.getLocalImage(iconPath);
        if (icon != null) {
            inputMenu.registerExtendMenuItem(nameRes, icon, itemId, extendMenuItemClickListener);
        } else {
            inputMenu.registerExtendMenuItem(nameRes, drawableRes, itemId, extendMenuItemClickListener);
        }
    }

    private void setUpMessageList() {
        messages.clear();
        haveMoreData = false;
        try {
            // chatType 2 maps to a group and 3 to a chat room; any other value means a one-to-one
            // chat. The true flag creates an empty conversation when none exists.
            EMConversation.EMConversationType type = chatType == 2 ? EMConversation.EMConversationType.GroupChat
                    : chatType == 3 ? EMConversation.EMConversationType.ChatRoom : EMConversation.EMConversationType.Chat;
            conversation = EMClient.getInstance().chatManager().getConversation(toChatUsername, type, true);
            List<EMMessage> all = conversation.getAllMessages();
            if (all != null) {
                // Keeps only the newest PAGE_SIZE in-memory messages. With 35 loaded, subList(15,
                // 35) keeps 20. With 8 loaded, all 8 stay and loadOlderMessages asks the database
                // for the other 12.
                messages.addAll(all.subList(Math.max(0, all.size() - PAGE_SIZE), all.size()));
            }
            // Set true before the top-up so that loadOlderMessages runs; that call then records
            // whether more remain.
            haveMoreData = true;
            if (messages.size() < PAGE_SIZE) {
                loadOlderMessages(PAGE_SIZE - messages.size());
            }
            conversation.markAllMessagesAsRead();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter = new EaseChatMessageAdapter(getActivity(), messages, chatType, avater, groupAvatar, nickname,
                helper != null ? helper.onSetCustomChatRowProvider() : null, itemClickListener);
        listView.setAdapter(adapter);
        scrollToBottom();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads only when scrolling stops with the first row in view and more data is
                // known to exist.
                if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && haveMoreData) {
                    int added = loadOlderMessages(PAGE_SIZE);
                    if (added > 0) {
                        adapter.notifyDataSetChanged();
                        // setSelection(added) keeps the same row in view. For example, after 20
                        // older rows are inserted at indices 0 to 19, the row that was first is
                        // now at 20.
                        listView.setSelection(added);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the list still scroll and handle taps after the keyboard
                // and menu close.
                hideSoftKeyboard();
                inputMenu.hideExtendMenuContainer();
                return false;
            }
        });
    }

    /** Puts up to count messages older than the first shown one at the top; returns how many. */
    private int loadOlderMessages(int count) {
        // With nothing shown, there is no message id to load before, so paging stops.
        if (messages.isEmpty() || conversation == null) {
            haveMoreData = false;
            return 0;
        }
        List<EMMessage> page = null;
        try {
            // The SDK returns up to count stored messages older than the given id. Any failure
            // leaves page null and ends paging below.
            page = conversation.loadMoreMsgFromDB(messages.get(0).getMsgId(), count);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<EMMessage> older = new ArrayList<>();
        if (page != null) {
            for (EMMessage message : page) {
                // Skips any message already in the list.
                if (indexOf(message.getMsgId()) < 0) {
                    older.add(message);
                }
            }
        }
        // Sorted oldest first so the page joins the front of the list in time order.
        Collections.sort(older, new Comparator<EMMessage>() {
            @Override
            public int compare(EMMessage a, EMMessage b) {
                return Long.compare(a.getMsgTime(), b.getMsgTime());
            }
        });
        messages.addAll(0, older);
        // A short page means the database is exhausted: asking for 20 and getting 12 ends paging.
        // The count is taken before duplicates are dropped, so skipped duplicates do not end
        // paging early.
        haveMoreData = page != null && page.size() >= count;
        return older.size();
    }

    /**
     * Linear scan of the shown messages. Returns -1 for a null id or an id that is not found.
     */
    private int indexOf(String msgId) {
        if (msgId != null) {
            for (int i = 0; i < messages.size(); i++) {
                if (msgId.equals(messages.get(i).getMsgId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** After the pending layout, which would otherwise keep the list where it was. */
    private void scrollToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the runnable runs, since the list may change between the post and
                // the run.
                if (!messages.isEmpty()) {
                    listView.setSelection(messages.size() - 1);
                }
            }
        });
    }

    private boolean isOfThisChat(EMMessage message) {
        // Compares against the message's conversation id. A null toChatUsername matches no
        // message.
        return toChatUsername != null && toChatUsername.equals(message.conversationId());
    }

    private void refreshList() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is null until setUpMessageList has run.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added on each resume and removed on pause, so messages that arrive while
        // paused are not delivered to it. The catch-up below picks them up from the conversation
        // instead.
        EMClient.getInstance().chatManager().addMessageListener(this);
        if (adapter == null || conversation == null) {
            return;
        }
        // Messages that came while the screen was paused.
        try {
            // Appends stored messages at or after the newest shown time that are not shown yet.
            // Using >= catches messages from the same millisecond, and indexOf drops the repeats.
            // An empty list starts from 0 and takes every message.
            long last = messages.isEmpty() ? 0 : messages.get(messages.size() - 1).getMsgTime();
            for (EMMessage message : conversation.getAllMessages()) {
                if (message.getMsgTime() >= last && indexOf(message.getMsgId()) < 0) {
                    messages.add(message);
                }
            }
            conversation.markAllMessagesAsRead();
        } catch (Exception e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMClient.getInstance().chatManager().removeMessageListener(this);
        stopVoice();
        if (Configs.inputSave && inputMenu != null && toChatUsername != null) {
            // The draft is written with apply, which saves in the background, under the
            // conversation id.
            inputPrefs().edit().putString(toChatUsername,
                    inputMenu.getPrimaryMenu().getEditText().getText().toString()).apply();
        }
    }

    @Override
    public void onDestroy() {
        EMClient.getInstance().chatManager().removeMessageListener(this);
        stopVoice();
        scheduledThreadPool.shutdown();
        super.onDestroy();
    }

    private SharedPreferences inputPrefs() {
        // A private preferences file holding one draft string per conversation id.
        return getActivity().getSharedPreferences("ease_chat_input", Context.MODE_PRIVATE);
    }

    // ---- incoming messages (listener calls come on the SDK's thread) ----

    @Override
    public void onMessageReceived(List<EMMessage> list) {
        // The list is copied before posting because the runnable reads it later, on the main
        // thread.
        final List<EMMessage> received = new ArrayList<>(list);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null adapter means the list is not set up yet. The messages are still in the
                // conversation, and setUpMessageList loads from there.
                if (adapter == null) {
                    return;
                }
                boolean added = false;
                for (EMMessage message : received) {
                    // Messages for other conversations are ignored, and messages already shown,
                    // for example from onResume's catch-up, are skipped.
                    if (isOfThisChat(message) && indexOf(message.getMsgId()) < 0) {
                        messages.add(message);
                        added = true;
                        // Each message appended here is marked read at once, since the chat is on
                        // screen.
                        markRead(message);
                    }
                }
                if (added) {
                    adapter.notifyDataSetChanged();
                    scrollToBottom();
                }
            }
        });
    }

    private void markRead(EMMessage message) {
        try {
            // Exceptions are logged and ignored, including the case where conversation is null
            // because setup failed.
            conversation.markMessageAsRead(message.getMsgId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCmdMessageReceived(List<EMMessage> messages) {
    }

    /** Rows show no receipts. */
    @Override
    public void onMessageRead(List<EMMessage> messages) {
    }

    @Override
    public void onMessageDelivered(List<EMMessage> messages) {
    }

    @Override
    public void onMessageChanged(EMMessage message, Object change) {
        // Any change to any message redraws the whole list.
        refreshList();
    }

    /** A recalled message is replaced by a recall notice (a stored text with "message_recall"). */
    @Override
    public void onMessageRecalled(List<EMMessage> list) {
        // The list is copied before posting, for the same reason as in onMessageReceived.
        final List<EMMessage> recalled = new ArrayList<>(list);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter == null || getActivity() == null) {
                    return;
                }
                for (EMMessage message : recalled) {
                    // Only messages shown on this screen are replaced; other recalls are skipped.
                    int index = indexOf(message.getMsgId());
                    if (index < 0) {
                        continue;
                    }
                    // The notice is built as a received text with the recalled message's sender,
                    // recipient and chat type, so it belongs to the same conversation. saveMessage
                    // stores it so that it comes back on reload, and the attribute marks it as a
                    // recall notice.
                    EMMessage notice = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
                    notice.addBody(new EMTextMessageBody(getString(R.string.ease_chat_recalled,
                            adapter.getNickname(message.getFrom()))));
                    notice.setFrom(message.getFrom());
                    notice.setTo(message.getTo());
                    notice.setChatType(message.getChatType());
                    notice.setAttribute("message_recall", true);
                    notice.setStatus(EMMessage.Status.SUCCESS);
                    EMClient.getInstance().chatManager().saveMessage(notice);
                    markRead(notice);
                    // The notice takes the recalled message's index, so its row keeps the same
                    // position.
                    messages.set(index, notice);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    // ---- sending ----

    /**
     * Sends the message with the chat type, MyConfig's messageExtJSON and the helper's attributes,
     * unless ChatConfig.sendEnable is false. ChatConfig.sendListener hears each send as
     * {status: sent, message}; the send result goes to Configs.mChatListenerModule. Returns
     * whether it was sent.
     */
    protected boolean sendMessage(final EMMessage message) {
        // Mapped the same way as the conversation type: 2 is a group, 3 a chat room, anything else
        // a one-to-one chat.
        message.setChatType(chatType == 2 ? EMMessage.ChatType.GroupChat
                : chatType == 3 ? EMMessage.ChatType.ChatRoom : EMMessage.ChatType.Chat);
        // MyConfig's attributes are applied first and the helper's after, so the helper can
        // overwrite a key of the same name.
        setExtAttributes(message);
        if (helper != null) {
            helper.onSetMessageAttributes(message);
        }
        boolean enabled = ChatConfig.sendEnable;
        if (enabled) {
            // Status is reset to CREATE on every send, including a resend of a failed message.
            message.setStatus(EMMessage.Status.CREATE);
            message.setMessageStatusCallback(new EMCallBack() {
                @Override
                public void onSuccess() {
                    reportStatus(true, message);
                    refreshList();
                }

                @Override
                public void onError(int code, String error) {
                    // On failure, the answer carries only state false, with no message.
                    reportStatus(false, null);
                    refreshList();
                }

                @Override
                public void onProgress(int progress, String status) {
                }
            });
            // A resent message is already in the list, so it is not added a second time.
            if (!messages.contains(message)) {
                messages.add(message);
            }
            // The row appears before the SDK send starts. The status callbacks then redraw the
            // list from the SDK thread, through refreshList.
            adapter.notifyDataSetChanged();
            scrollToBottom();
            EMClient.getInstance().chatManager().sendMessage(message);
        }
        if (ChatConfig.sendListener != null) {
            try {
                JSONObject ret = new JSONObject();
                // sendListener hears every attempt. When sending is disabled it gets status false
                // together with the unsent message.
                ret.put("status", enabled);
                ret.put("message", UzUIEaseChat.msg2Json(message));
                ChatConfig.sendListener.success(ret, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return enabled;
    }

    /** The form of UzUIEaseChat's send-status answers. */
    private static void reportStatus(boolean state, EMMessage message) {
        if (Configs.mChatListenerModule == null) {
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            // Answer shape: {reason: "message", state} plus message when state is true.
            obj.put("reason", "message");
            obj.put("state", state);
            if (state) {
                obj.put("message", UzUIEaseChat.msg2Json(message));
            }
            Configs.mChatListenerModule.success(obj, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void setExtAttributes(EMMessage message) {
        JSONObject ext = MyConfig.getInstance().getMessageExtJSON();
        if (ext == null) {
            return;
        }
        // Booleans, ints, longs, objects and arrays keep their type. Anything else, such as a
        // double or JSONObject.NULL, is stored as its string, so 1.5 becomes "1.5" and NULL
        // becomes "null". A key that fails is logged, and the remaining keys are still applied.
        Iterator<String> keys = ext.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = ext.opt(key);
            try {
                if (value instanceof Boolean) {
                    message.setAttribute(key, (boolean) (Boolean) value);
                } else if (value instanceof Integer) {
                    message.setAttribute(key, (int) (Integer) value);
                } else if (value instanceof Long) {
                    message.setAttribute(key, (long) (Long) value);
                } else if (value instanceof JSONObject) {
                    message.setAttribute(key, (JSONObject) value);
                } else if (value instanceof JSONArray) {
                    message.setAttribute(key, (JSONArray) value);
                } else {
                    message.setAttribute(key, String.valueOf(value));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Sends a video; duration in seconds. Its thumbnail is taken from the file when possible. */
    protected void sendRecordVideo(int duration, String videoPath) {
        String thumbPath = null;
        try {
            // MINI_KIND gives a small frame from the file. When no frame can be made, an empty
            // thumbnail path is sent instead.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
            if (thumb != null) {
                thumbPath = saveBitmap(thumb);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendMessage(EMMessage.createVideoSendMessage(videoPath, thumbPath != null ? thumbPath : "", duration, toChatUsername));
    }

    /** Sends the file the uri names (content uris are copied into the app's files first). */
    protected void sendFileByUri(Uri uri) {
        // A null path means the uri could not be read or copied.
        String path = localPath(uri);
        if (path == null) {
            toast(R.string.ease_chat_file_missing);
            return;
        }
        sendMessage(EMMessage.createFileSendMessage(path, toChatUsername));
    }

    /** Sends the device's last known location, asking for the permission first if needed. */
    private void sendLocationMessage() {
        // Either the fine or the coarse permission is enough. When neither is held, only fine is
        // requested, and a grant retries the whole send.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            startRequestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_CODE_LOCATION_PERMISSION);
            return;
        }
        LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        // Takes the newest last-known fix across the enabled providers. No fresh fix is requested,
        // so a device that has never located gets the toast below.
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        if (best == null) {
            toast(R.string.ease_chat_no_location);
            return;
        }
        // The address is the coordinates to five decimals, formatted with Locale.US so the decimal
        // mark is a point. For example, 52.520008, 13.404954 gives "52.52001, 13.40495".
        String address = String.format(Locale.US, "%.5f, %.5f", best.getLatitude(), best.getLongitude());
        sendMessage(EMMessage.createLocationSendMessage(best.getLatitude(), best.getLongitude(), address, toChatUsername));
    }

    /** Answers a JavaScript listener, if one is set, with {key: value}. */
    private static void answer(UZModuleContext listener, String key, String value) {
        if (listener != null) {
            try {
                listener.success(new JSONObject().put(key, value), false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Puts "@nickname " (or "nickname " after a typed "@") into the text field; not in one-to-one chats. */
    protected void inputAtUsername(String username, boolean autoAddAtSymbol) {
        // No mentions are inserted in one-to-one chats, for a null name, or for the current user.
        if (chatType == 1 || username == null || username.equals(EMClient.getInstance().getCurrentUser())) {
            return;
        }
        // Before the adapter exists, the raw user name stands in for the nickname.
        String nick = adapter != null ? adapter.getNickname(username) : username;
        EditText edit = inputMenu.getPrimaryMenu().getEditText();
        // Inserted at the cursor. A selection of -1 (no cursor) is clamped to 0, so the text goes
        // at the start. For example, "@alice " with the @ symbol, or "alice " after a typed @.
        edit.getText().insert(Math.max(edit.getSelectionStart(), 0), (autoAddAtSymbol ? "@" : "") + nick + " ");
        edit.requestFocus();
    }

    protected void inputAtUsername(String username) {
        inputAtUsername(username, true);
    }

    // ---- results, permissions ----

    private void startForResult(Intent intent, int requestCode) {
        try {
            // Starting fails when no app can handle the intent; the user then sees the no-app
            // toast.
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            toast(R.string.ease_chat_no_app);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a cancel, or an empty result does nothing.
        if (resultCode != Activity.RESULT_OK || data == null
                || (requestCode != REQUEST_CODE_CAMERA && requestCode != REQUEST_CODE_LOCAL)) {
            return;
        }
        String path = null;
        Object thumbnail = data.getExtras() != null ? data.getExtras().get("data") : null;
        // A returned uri wins. Otherwise the camera's "data" bitmap is saved as a JPEG and sent.
        if (data.getData() != null) {
            path = localPath(data.getData());
        } else if (thumbnail instanceof Bitmap) {
            path = saveBitmap((Bitmap) thumbnail);
        }
        if (path != null) {
            sendMessage(EMMessage.createImageSendMessage(path, false, toChatUsername));
        }
    }

    protected void startRequestPermission(String permission, int requestCode) {
        // Below API 23 there is no runtime request, so nothing is asked and no result callback
        // follows.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(new String[]{permission}, requestCode);
        }
    }

    protected void deniedPermission(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // Only the first result is checked, because exactly one permission was requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendLocationMessage();
            } else {
                deniedPermission(getActivity(), getString(R.string.ease_chat_location_permission));
            }
        }
    }

    // ---- opening messages ----

    /** Voice plays (a second tap stops it); image, video and file open in another app. */
    private void openMessage(final EMMessage message, boolean download) {
        EMMessage.Type type = message.getType();
        // Text, location and other types do nothing when tapped.
        if (type != EMMessage.Type.VOICE && type != EMMessage.Type.VIDEO
                && type != EMMessage.Type.FILE && type != EMMessage.Type.IMAGE) {
            return;
        }
        // Tapping the message that is currently playing stops it instead of restarting it.
        if (type == EMMessage.Type.VOICE && message.getMsgId() != null
                && message.getMsgId().equals(adapter.getPlayingMsgId())) {
            stopVoice();
            return;
        }
        String path = ((EMFileMessageBody) message.getBody()).getLocalUrl();
        // A missing local file starts a download only for received messages and only on the first
        // pass. The callback reopens the message with download false, so if the file is still
        // missing afterwards the toast shows instead of another download.
        if (path == null || !new File(path).isFile()) {
            if (download && message.direct() == EMMessage.Direct.RECEIVE) {
                message.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null activity means the fragment is detached, so the result is
                                // dropped.
                                if (getActivity() != null) {
                                    openMessage(message, false);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int code, String error) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    toast(R.string.ease_chat_file_missing);
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }
                });
                EMClient.getInstance().chatManager().downloadAttachment(message);
            } else {
                toast(R.string.ease_chat_file_missing);
            }
            return;
        }
        if (type == EMMessage.Type.VOICE) {
            playVoice(message, path);
            return;
        }
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), mime != null ? mime : "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (Exception e) {
            toast(R.string.ease_chat_no_app);
        }
    }

    private void playVoice(EMMessage message, String path) {
        // Any earlier playback stops first, so only one voice message plays at a time.
        stopVoice();
        player = new MediaPlayer();
        try {
            player.setDataSource(path);
            // prepare is synchronous and reads the local file before start.
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopVoice();
                }
            });
            player.start();
            // The row is marked as playing only after start succeeded. openMessage's second-tap
            // check reads this id.
            adapter.setPlayingMsgId(message.getMsgId());
        } catch (Exception e) {
            // On failure, the partly set-up player is released and the playing mark is cleared.
            stopVoice();
            toast(R.string.ease_chat_cannot_play);
        }
    }

    private void stopVoice() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Clearing the id unmarks the row, so a later tap plays the message again instead of
        // stopping it.
        if (adapter != null && adapter.getPlayingMsgId() != null) {
            adapter.setPlayingMsgId(null);
        }
    }

    // ---- files ----

    /** The path of a file uri, or a copy of a content uri's data in the app's files; null on failure. */
    private String localPath(Uri uri) {
        // A file uri is used in place. Any other uri is copied into the app's files folder.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = getActivity().getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The display name becomes the copy's file name. Without one, a name based on the
                // current time is used.
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(name)) {
            name = "file_" + System.currentTimeMillis();
        }
        // Slashes are replaced so the name stays inside the files folder; for example, "a/b.jpg"
        // becomes "a_b.jpg". A copy with the same name overwrites the earlier one.
        File file = new File(appDir("files"), name.replace('/', '_'));
        try (InputStream in = getActivity().getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private String saveBitmap(Bitmap bitmap) {
        // The name comes from the current time in milliseconds, and the image is saved as JPEG at
        // quality 90.
        File file = new File(appDir("images"), "img_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private File appDir(String name) {
        File dir = new File(getActivity().getFilesDir(), name);
        // The directory is created on demand; when it already exists, mkdirs changes nothing.
        dir.mkdirs();
        return dir;
    }

    private void toast(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }
}
