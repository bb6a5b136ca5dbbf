package com.hyphenate.easeui.ui;

import android.app.Activity;

/**
 * Base of the kit's list screens. A plain framework Activity: it adds no content view, so
 * subclasses may still request window features after super.onCreate.
 */
public class EaseBaseActivity extends Activity {
}
