/*
 * Shows a group's detail screen: a styled header, a title and a five-column grid of member ids.
 * onCreate reads the conversation id, avatar and nickname from the arguments, falling back to
 * Configs values when one is empty. initView wires the back button, sets the title, builds the
 * grid adapter over the shared userlist, then starts a worker thread that pages through the
 * group's members and refills that list on the main thread. setUpView styles the header from
 * Configs and MyConfig, and the back button pops the fragment back stack.
 */
package com.dorrobex.vuieasechat.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.rvadapter.GroupDetailAdapter;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMCursorResult;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.easeui.ui.EaseBaseFragment;
import com.hyphenate.exceptions.HyphenateException;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.ArrayList;
import java.util.List;

public class GroupDetailFragment
        extends EaseBaseFragment
        implements View.OnClickListener
{
    private String conversationId;

    /**
     * Holds the instance getInstance hands out; once set, every later call returns this same
     * object.
     */
    public static GroupDetailFragment fragment;

    private EMConversation conversation;

    private GroupDetailAdapter detailAdapter;

    private ArrayList<String> userlist = new ArrayList<>();

    private TextView tvGroupName;

    private String groupAvatar;

    private String title;

    private String nickname;

    private RecyclerView rvDetail;

    private ImageView iv_back;

    /**
     * Checks for null outside and again inside the class lock, so two threads racing the first
     * call still create a single instance.
     */
    public static GroupDetailFragment getInstance(){
        if(fragment == null){
            synchronized (GroupDetailFragment.class){
                if(fragment == null){
                    fragment = new GroupDetailFragment();
                }
            }
        }

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be set before creation: with none, getArguments returns null and the
        // getString calls throw.
        Bundle ins = getArguments();
        conversationId = ins.getString("userId");
        conversation = EMClient.getInstance().chatManager().getConversation(conversationId);
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank "groupAvatar" argument
        // both fall back to Configs.chat_groupAvatar; the same rule picks the nickname below.
        groupAvatar = TextUtils.isEmpty(ins.getString("groupAvatar")) ? Configs.chat_groupAvatar : ins.getString("groupAvatar");
        nickname = TextUtils.isEmpty(ins.getString("nickname")) ? Configs.chat_nickname : ins.getString("nickname");
        ArrayList<String> list = ins.getStringArrayList("userList");
        // The title comes only from Configs: chat_title when non-empty, otherwise
        // chat_title_config.
        title = TextUtils.isEmpty(Configs.chat_title) ? Configs.chat_title_config : Configs.chat_title;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ease_group_detail;
    }

    @Override
    protected void initView() {
        // Views are looked up through getView(), so this needs the layout already inflated.
        iv_back = (ImageView) getView().findViewById(R.id.durian_back_image);
        iv_back.setOnClickListener(this);
        tvGroupName = (TextView) getView().findViewById(R.id.tv_group_name);
        rvDetail = (RecyclerView) getView().findViewById(R.id.rv_groupdetail);
        initGroupName();
        // initRv must come before iniData, because the fetch's main-thread callback calls
        // notifyDataSetChanged on detailAdapter.
        initRv();
        iniData();
    }

    private void iniData() {
        // Taken here, while the fragment is attached: the user may leave before the fetch ends.
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> members = new ArrayList<>();
                EMCursorResult<String> result = null;
                // Page through the group members, 20 at a time, until a short or last page
                do {
                    try {
                        // The first request passes "" as the cursor; each later one passes the
                        // cursor returned with the previous page. With 45 members the pages hold
                        // 20, 20 and 5, and the 5-item page ends the loop.
                        result = EMClient.getInstance().groupManager().fetchGroupMembers(conversationId, result != null ? result.getCursor() : "", 20);
                    } catch (HyphenateException e) {
                        e.printStackTrace();
                        // A failed page ends the paging with the members fetched so far.
                        break;
                    }

                    if (result != null) {
                        members.addAll(result.getData());
                    }
                } while (result != null && !TextUtils.isEmpty(result.getCursor()) && result.getData().size() == 20);

                // Null where the user is in no such group, as for a chat room: no owner then.
                final EMGroup group = EMClient.getInstance().groupManager().getGroup(conversationId);
                // The list the adapter holds, like the adapter, must change on the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        userlist.clear();
                        if (group != null) {
                            // The owner goes first, so it takes the first cell of the grid, ahead
                            // of the fetched members.
                            userlist.add(group.getOwner());
                        }
                        userlist.addAll(members);
                        detailAdapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    private void initGroupName() {
        // String.valueOf shows a null title as the text "null" instead of throwing.
        tvGroupName.setText(String.valueOf(title));
    }

    private void initRv() {
        // Five spans put five members in each row: 12 members fill rows of 5, 5 and 2.
        rvDetail.setLayoutManager(new GridLayoutManager(getActivity().getApplicationContext(),5));
        // The adapter gets this same userlist object, so iniData's in-place clear and add show up
        // after notifyDataSetChanged; assigning a new list to the field would leave the adapter on
        // the old one.
        detailAdapter = new GroupDetailAdapter(getActivity().getApplicationContext(), userlist,groupAvatar,nickname);
        rvDetail.setAdapter(detailAdapter);
    }

    /**
     * Configs.backImg wins over backImg_config; when both are empty, the image from the layout
     * stays.
     */
    private void configBackButton() {
        if(!TextUtils.isEmpty(Configs.backImg)){
            Bitmap bm = UZUtility.getLocalImage(Configs.backImg);
            iv_back.setImageBitmap(bm);
        }else if (!TextUtils.isEmpty(Configs.backImg_config)){
            Bitmap b2 = UZUtility.getLocalImage(Configs.backImg_config);
            iv_back.setImageBitmap(b2);
        }
    }

    /**
     * Width and height come from MyConfig in dp and are converted to pixels. The new params
     * replace the view's layout params: a 10 dp left margin, centred vertically.
     */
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
        // The colour is set first; the chain below then overrides it with a navigation-bar image
        // if one is configured, or sets the same colour again.
        view.setBackgroundColor(UZUtility.parseCssColor(bgColor));
        if(!TextUtils.isEmpty(Configs.navigationBarBg)){
            Bitmap bm = UZUtility.getLocalImage(Configs.navigationBarBg);
            Drawable d = new BitmapDrawable(bm);
            view.setBackgroundDrawable(d);
        }else if (!TextUtils.isEmpty(Configs.navigationBarBg_config)){
            Bitmap b2 = UZUtility.getLocalImage(Configs.navigationBarBg_config);
            Drawable d = new BitmapDrawable(b2);
            view.setBackgroundDrawable(d);
        }else {
            view.setBackgroundColor(UZUtility.parseCssColor(bgColor));
        }
        TextView textView = (TextView) getView().findViewById(R.id.durian_title_text);
        String titleColor = null;
        if(!TextUtils.isEmpty(Configs.chat_titleColor)){
            titleColor = Configs.chat_titleColor;
        }else {
            titleColor = Configs.chat_titleColor_config;
        }
        // The header shows fixed text, while the configured title goes to tvGroupName.
        textView.setText("详情");
        textView.setTextColor(UZUtility.parseCssColor(titleColor));
        configBackButton();
        setBackImgWH();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back image is registered with this listener, so it is the only id handled.
        if(id == R.id.durian_back_image){
            getFragmentManager().popBackStack();
        }
    }
}
