/*
 * Searches one conversation's locally stored messages for a typed keyword and lists the matches.
 * onCreate reads the conversation id and display values from the arguments, falling back to
 * Configs for an empty avatar or nickname. initView wires the back button, the submit label, the
 * clear button and the keyboard's search key. setUpView styles the header and builds the list
 * adapter over historyList. A search runs the database query on a worker thread, then replaces
 * historyList and passes the keyword to the adapter on the main thread; an empty query clears the
 * results without querying.
 */
package com.dorrobex.vuieasechat.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.rvadapter.HistoryAdapter;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.easeui.ui.EaseBaseFragment;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

public class HistoryFragment
        extends EaseBaseFragment
        implements View.OnClickListener
{
    private EMConversation conversation;

    private String conversationId;

    private List<EMMessage> historyList = new ArrayList<>();

    /**
     * Set on the first getInstance call; every later call returns this same object.
     */
    public static HistoryFragment fragment;

    private RecyclerView recyclerView;

    private HistoryAdapter historyAdapter;

    private ImageView iv_back;

    private EditText et_search;

    private ImageButton ib_clear;

    private TextView tv_submit;

    /**
     * Holds the last submitted keyword; the worker thread reads it for the query and then passes
     * it to the adapter.
     */
    private String search = "";

    private ArrayList<String> userlist;

    private String groupAvatar;

    private String nickname;

    /**
     * Double-checked under the class lock, so two threads racing the first call create a single
     * instance.
     */
    public static HistoryFragment getInstance(){
        if(fragment == null){
            synchronized (HistoryFragment.class){
                if(fragment == null){
                    fragment = new HistoryFragment();
                }
            }
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation, or getArguments returns null and the reads below
        // throw.
        Bundle ins = getArguments();
        conversationId = ins.getString("userId");
        conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        groupAvatar = TextUtils.isEmpty(ins.getString("groupAvatar")) ? Configs.chat_groupAvatar : ins.getString("groupAvatar");
        nickname = TextUtils.isEmpty(ins.getString("nickname")) ? Configs.chat_nickname : ins.getString("nickname");
        // Stays null if the "userList" argument is absent.
        userlist = ins.getStringArrayList("userList");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ease_fragment_history_search;
    }

    @Override
    protected void initView() {
        recyclerView = (RecyclerView) getView().findViewById(R.id.rv_history);
        iv_back = (ImageView) getView().findViewById(R.id.durian_back_image);
        et_search = (EditText) getView().findViewById(R.id.history_search);
        ib_clear = (ImageButton) getView().findViewById(R.id.history_search_clear);
        tv_submit = (TextView) getView().findViewById(R.id.history_submit);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);



        // Of this watcher's callbacks, only afterTextChanged does anything.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() > 0){
                    ib_clear.setVisibility(View.VISIBLE);
                }else {
                    // INVISIBLE rather than GONE keeps the button's space, so the field does not
                    // shift as text appears and disappears.
                    ib_clear.setVisibility(View.INVISIBLE);
                }
            }
        });

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action; any other action returns false and
                // gets its default handling.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    search();
                    return true;
                }

                return false;
            }
        });


        ib_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires afterTextChanged, which hides this button; results
                // already listed stay until the next search.
                et_search.getText().clear();
            }
        });
    }

    /**
     * Both the submit label and the keyboard search key land here: query first, then hide the
     * keyboard.
     */
    private void search() {
        searchMessages();
        hideSoftKeyboard();
    }

    private void searchMessages() {
        // The keyword is stored before any thread starts.
        search = et_search.getText().toString();

        // An empty field clears the list at once on the main thread and never touches the
        // database.
        if(TextUtils.isEmpty(search)){
            historyList.clear();
            historyAdapter.notifyDataSetChanged();
        }else {
            // Taken here, while the fragment is attached: the user may leave before the search
            // ends.
            final Activity activity = getActivity();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Asks for at most 50 matches, starting from the current time and moving
                    // toward older messages.
                    final List<EMMessage> list = conversation.searchMsgFromDB(search,System.currentTimeMillis(),50,null, EMConversation.EMSearchDirection.UP);
                    // The list the adapter holds, like the adapter, must change on the main thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            historyList.clear();
                            // A null result counts as no matches and leaves the list empty.
                            if(list != null){
                                historyList.addAll(list);
                            }
                            // The keyword is handed over before notifyDataSetChanged, so the
                            // rebinding rows already see it.
                            historyAdapter.setSearchWord(search);
                            historyAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }

    private void configBackButton() {
        if(!TextUtils.isEmpty(Configs.backImg)){
            Bitmap bm = UZUtility.getLocalImage(Configs.backImg);
            iv_back.setImageBitmap(bm);
        }else if (!TextUtils.isEmpty(Configs.backImg_config)){
            Bitmap b2 = UZUtility.getLocalImage(Configs.backImg_config);
            iv_back.setImageBitmap(b2);
        }
    }

    private void setBackImgWH() {
        int wide = UZUtility.dipToPix(MyConfig.getInstance().getBackWide());
        int high = UZUtility.dipToPix(MyConfig.getInstance().getBackHigh());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wide,high);
        params.leftMargin = UZUtility.dipToPix(10);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        iv_back.setLayoutParams(params);
    }

    @Override
    protected void setUpView() {

        String bgColor = null;
        if(!TextUtils.isEmpty(Configs.chat_bgColor)){
            bgColor = Configs.chat_bgColor;
        }else {
            bgColor = Configs.chat_bgColor_config;
        }
        View view = getView().findViewById(R.id.common_back);
        view.setBackgroundColor(UZUtility.parseCssColor(bgColor));
        if(!TextUtils.isEmpty(Configs.navigationBarBg)){
            Bitmap bm = UZUtility.getLocalImage(Configs.navigationBarBg);
            Drawable d = new BitmapDrawable(bm);
            view.setBackgroundDrawable(d);
        }else if (!TextUtils.isEmpty(Configs.navigationBarBg_config)){
            Bitmap b2 = UZUtility.getLocalImage(Configs.navigationBarBg_config);
            Drawable d = new BitmapDrawable(b2);
            view.setBackgroundDrawable(d);
        } else {
            view.setBackgroundColor(UZUtility.parseCssColor(bgColor));
        }
        // The header background follows the same order as the detail screen: configured image
        // first, then the colour.
        configBackButton();
        setBackImgWH();
        // The adapter is built here, in setUpView; searchMessages calls historyAdapter, so a
        // search relies on this having run.
        initRv();
    }

    private void initRv() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        historyAdapter = new HistoryAdapter(getActivity().getApplicationContext(), historyList, groupAvatar,nickname);
        recyclerView.setAdapter(historyAdapter);
        // The vertical decoration draws a divider line between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity().getApplicationContext(),DividerItemDecoration.VERTICAL));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The back image pops this fragment off the back stack, and the submit label runs the same
        // search as the keyboard key.
        if(id == R.id.durian_back_image){
            getFragmentManager().popBackStack();
        }else if(id == R.id.history_submit){
            search();
        }
    }
}
