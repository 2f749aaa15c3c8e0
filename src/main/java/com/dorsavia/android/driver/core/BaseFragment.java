package com.dorsavia.android.driver.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fabe.android.driver.R;
import com.squareup.leakcanary.RefWatcher;
import logging.AppLog;
import com.dorsavia.android.driver.fragment.dialog.MessageDialogFragment;
import com.cylavik.toast.FormatUtils;

import java.lang.ref.WeakReference;

/**
 * Base for fragments hosted by a BaseActivity. Lock and unlock calls go to the host, so all
 * fragments of one activity share a single lock count.
 */
public abstract class BaseFragment extends Fragment {

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------

	protected WeakReference activityRef;
    public WebnetApplication app;
    protected SharedPreferences preferences;
    public BaseActivity parentActivity;
    private View rootView = null;

    // ---------------------------------------------------------------------------------------------
    // Methods
    // ---------------------------------------------------------------------------------------------

    /**
     * Lifecycle method - retrieves activity, application and preferences.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Attaching to an unsuitable host throws here, rather than failing later in lockUi or
        // unlockUi.
        if (activity instanceof BaseActivity) {
            this.parentActivity = (BaseActivity) activity;
	        activityRef = new WeakReference(parentActivity);
        } else {
            throw new RuntimeException("Host Activity must extend BaseActivity");
        }
        // The application context is expected to be a WebnetApplication.
        this.app = (WebnetApplication) this.parentActivity.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
    }

    /**
     * Lifecycle method - will create and setup the application view.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (this.getParentFragment() == null) {
            AppLog.debug("[WEBNET FRAGMENT] This is a root fragment");
        } else {
            AppLog.debug("[WEBNET FRAGMENT] This is a nested fragment (or child fragment or fragment in fragment)");
        }
        // Not attached here, because the container adds the returned view itself.
        View view = inflater.inflate(this.getLayoutResId(), container, false);
        this.setupViews(view);
        // Views are formatted with the application context, not the activity.
        FormatUtils.applyFonts(this.app, (ViewGroup) view);
        this.rootView = view;
        return view;
    }

	@Override public void onDestroy() {
		super.onDestroy();
		// Watch the fragment for leaks.
		RefWatcher refWatcher = WebnetApplication.getInstance().getRefWatcher(this.getActivity());
		// Leak watching happens only when a watcher is returned.
		if(refWatcher != null) refWatcher.watch(this);
	}

    /**
     * Method which returns the layout resource id of this fragment.
     */
    protected abstract int getLayoutResId();

    /**
     * Method which finds all the view widgets and wires them up.
     */
    protected abstract void setupViews(View view);

    /**
     * Method that locks the UI for a predefined amount of time.
     */
    public void lockUi(int millis) {
        this.parentActivity.lockUi(millis);
    }
    
    /**
     * A short cut to lockUi(int) call with default delay (1 sec.).
     * If you have non-standard delay, call the other method.
     */
    public void lockUiDefault() {
        this.parentActivity.lockUiDefault();
    }    

    /**
     * Method that unlocks previously locked UI.
     */
    public void unlockUi() {
        this.parentActivity.unlockUi();
    }

    /**
     * Method that will show error.
     */
    public void showError(String message) {
        this.showGenericDialog(1, this.getString(R.string.dialog_error_title), message);
    }

    /**
     * Shows a generic message dialog.
     */
    @SuppressLint("NewApi")
    protected void showGenericDialog(int level, String title, String message) {
        this.showGenericDialog(level, title, message, null);
    }

    /**
     * Shows a generic message dialog if it is safe to do so.
     */
    @SuppressLint("NewApi")
    protected void showGenericDialog(int level, String title, String message, String buttonText) {
    	if(this.isSafeToShowDialog()) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(level, title, message, buttonText);
            // The dialog can reach this fragment through getTargetFragment.
            dialog.setTargetFragment(this, 0);
            dialog.show(this.getActivity().getSupportFragmentManager(), "genericdialog");
    	}
    }

	@SuppressLint("NewApi")
	public boolean isSafeToShowDialog() {
		boolean status = false;
		// Returns false until the fragment is added.
		if (isAdded()) {
			// activityRef is set in onAttach, so it exists whenever the fragment is added.
			Activity activity = (Activity)activityRef.get();
			// If the host was collected, no dialog is shown and only a debug event is logged.
			if(activity == null) {
				// report this to Crashlytics
				boolean referenceCleared = (activity == null);
				String msg;
				if (this != null && this.getActivity() == null)
					msg = "(mWeakReferenceToParentActivity == null) = "+referenceCleared+", (getActivity() == null) = true";
				else
					msg = "(mWeakReferenceToParentActivity == null) = "+referenceCleared+", (getActivity() == null) = false";
				Answers.getInstance().logCustom(new CustomEvent("DEBUG").putCustomAttribute("msg", msg));

			} else {
				// isDestroyed() is available from API level 18 (Android 4.3)
				boolean destroyed = Build.VERSION.SDK_INT >= 18 && activity.isDestroyed();
				// A dialog needs the fragment resumed and visible, and the host neither finishing
				// nor destroyed. Below API 18 only finishing can be checked.
				boolean finishing = activity.isFinishing();
	
				status = this.isResumed() && this.isVisible()
						&& !(finishing || destroyed);
			}
		}
		return status;
	}	
}
