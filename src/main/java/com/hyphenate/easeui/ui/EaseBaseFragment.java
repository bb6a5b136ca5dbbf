/*
 * Fixes the order in which the kit's fragments come up. onCreateView inflates the subclass's
 * layout. Once the host activity exists, initView looks up the views and then setUpView configures
 * them. hideSoftKeyboard closes the keyboard of whichever view in the activity has focus.
 */
package com.hyphenate.easeui.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

/**
 * Base of the kit's fragments: inflates {@link #getLayoutId()}, then runs {@link #initView()} and
 * {@link #setUpView()} once the view exists.
 */
public abstract class EaseBaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null by now, so initView can look views up, and setUpView relies on
        // them having been found first.
        initView();
        setUpView();
    }

    protected void hideSoftKeyboard() {
        View focus = getActivity().getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void setUpView();
}
