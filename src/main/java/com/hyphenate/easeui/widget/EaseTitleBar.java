package com.hyphenate.easeui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrobex.uieasechat.R;
import com.uzmap.pkg.uzkit.UZUtility;

/**
 * Title bar: a "Back" button on the left and a centred title. Defaults to white text on the
 * module's grey (#d1d1d1); setBackgroundColor and setTitleColor restyle it.
 */
public class EaseTitleBar extends RelativeLayout {

    private View leftLayout;

    private TextView leftText;

    private TextView titleView;

    public EaseTitleBar(Context context) {
        super(context);
        init(context);
    }

    public EaseTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EaseTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ease_title_bar, this);
        leftLayout = findViewById(R.id.ease_title_left_layout);
        leftText = (TextView) findViewById(R.id.ease_title_left_text);
        titleView = (TextView) findViewById(R.id.ease_title_text);
        if (getBackground() == null) {
            setBackgroundColor(0xFFD1D1D1);
        }
    }

    public void setLeftLayoutClickListener(View.OnClickListener listener) {
        leftLayout.setOnClickListener(listener);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Colours the title and the back button from a CSS colour ("#fff", "#d1d1d1", "rgba(...)");
     * null or "" keeps the current colour.
     */
    public void setTitleColor(String cssColor) {
        if (TextUtils.isEmpty(cssColor)) {
            return;
        }
        int color = UZUtility.parseCssColor(cssColor);
        titleView.setTextColor(color);
        leftText.setTextColor(color);
    }
}
