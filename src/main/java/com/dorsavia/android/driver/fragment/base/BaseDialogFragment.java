/*
 * Base for untitled, full-screen dialog fragments. It inflates a layout chosen by the subclass,
 * scales its text and hands the view to bindViews. The window is configured inside onCreateView,
 * sized to wrap its content in onResume, and the fragment is handed to LeakCanary on destroy.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fabe.android.driver.R;
import com.squareup.leakcanary.RefWatcher;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;

import com.cylavik.toast.FormatUtils;

public abstract class BaseDialogFragment extends DialogFragment {
    protected BaseActivity callbackActivity;

    /**
     * The host must be a BaseActivity; any other host throws ClassCastException here.
     */
    @Override    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbackActivity = (BaseActivity) activity;
    }
    protected abstract int getLayoutResource();
    protected abstract void bindViews(View view);
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(getLayoutResource(), null);

        dialogView.setMinimumWidth(getResources().getDimensionPixelSize(R.dimen.dialog_min_width));

        Window dialogWindow = getDialog().getWindow();
        // Window features have to be requested before the dialog's content is set, which for a
        // DialogFragment happens after onCreateView returns.
        dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getDialog().setCanceledOnTouchOutside(false);

        // Text is scaled before bindViews, so subclasses work with the scaled views.
        FormatUtils.scaleTextViews(WebnetApplication.getInstance(), (ViewGroup) dialogView);

        bindViews(dialogView);

        return dialogView;
    }
    @Override
    public void onResume() {
        // Applied on every resume so the window fits its content rather than the dialog's default
        // size.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The fragment is only watched when the application supplies a watcher for this activity.
        RefWatcher refWatcher = WebnetApplication.getInstance().getRefWatcher(getActivity());
        if(refWatcher != null) {
            refWatcher.watch(this);
        }
    }
}
