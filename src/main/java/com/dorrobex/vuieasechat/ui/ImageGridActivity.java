/*
 * Hosts an ImageGridFragment filling the whole content area.
 */
package com.dorrobex.vuieasechat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class ImageGridActivity extends FragmentActivity {

    private static final String TAG = "ImageGridActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// After recreation the FragmentManager restores the tagged fragment, so this check prevents
	// adding a second copy.
	if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    ft.add(android.R.id.content, new ImageGridFragment(), TAG);
	    ft.commit();
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// The support FragmentActivity forwards results to the fragment that started the request.
	super.onActivityResult(requestCode, resultCode, data);
    }
}
