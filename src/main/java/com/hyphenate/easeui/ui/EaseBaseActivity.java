package com.hyphenate.easeui.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the kit's list screens. A plain framework Activity: it adds no content view, so
 * subclasses may still request window features after super.onCreate.
 */
public class EaseBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
