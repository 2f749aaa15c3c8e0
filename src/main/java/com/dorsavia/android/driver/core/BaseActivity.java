/*
 * Shared base for the app's activities: it registers each instance with the default EventBus, logs
 * lifecycle events to Answers, hides the title bar and keeps the screen on unless overridden. A
 * reference-counted UI lock shows one busy spinner for the first lock and hides it when the count
 * returns to zero; back presses are ignored while any lock is held. The resume and pause steps
 * keep a static "resumed" flag and the application's activity count in step. Helpers replace
 * fragments in the standard container, apply fonts to the content layout and show message, yes/no
 * or plain dialogs only while the activity is alive.
 */
package com.dorsavia.android.driver.core;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fabe.android.driver.R;
import com.google.android.gms.common.ConnectionResult;
import com.squareup.leakcanary.RefWatcher;
import logging.AppLog;
import com.dorsavia.android.driver.core.util.ClassTags;
import common.DialogHelper;
import com.dorsavia.android.driver.fragment.dialog.BusySpinnerFragment;
import com.dorsavia.android.driver.fragment.dialog.MessageDialogFragment;
import com.dorsavia.android.driver.fragment.dialog.YesNoDialogFragment;
import com.dorsavia.android.driver.interfaces.LockUnlockUiInterface;
import com.cylavik.toast.FormatUtils;

import de.greenrobot.event.EventBus;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseActivity extends FragmentActivity implements LockUnlockUiInterface {

	// Statics

	protected static volatile boolean resumed = false;
	public static boolean isActivityResumed() { return resumed; }

	// Properties

	protected SharedPreferences preferences;
	protected BusySpinnerFragment busySpinner = null;
	/**
	 * Number of outstanding lockUi calls; it is only changed inside synchronized(this) and is
	 * clamped so it never stays below zero.
	 */
	protected AtomicInteger lockUiCounter = new AtomicInteger(0);

	// Common methods

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The check avoids a double registration, which EventBus rejects, because onResume
		// registers again as well.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		
		// Enable Crashlytics Answers for lifecycle tracking
		String shortTag = ClassTags.getTag(getClass());
		Answers.getInstance().logCustom(new CustomEvent(shortTag).putCustomAttribute("lifecycle", "onCreate()"));
		
		// Must run before any setContentView call, so subclasses have to call super.onCreate
		// first.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Keep screen on if needed
		if (this.keepScreenOn()) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
	}

	@Override
	public void setContentView(final int layoutResId) {
		super.setContentView(layoutResId);
		// Fonts are applied on every layout set through this overload.
		this.applyContentLayout();
	}

	protected boolean keepScreenOn() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Enable Crashlytics Answers for lifecycle tracking
		String shortTag = ClassTags.getTag(getClass());
		Answers.getInstance().logCustom(new CustomEvent(shortTag).putCustomAttribute("lifecycle", "onResume()"));
		
		// update count
		WebnetApplication.getInstance().incrementActivityCount();
		
		// Re-registers in case the instance was unregistered, keeping the call idempotent.
		if(!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}

		if (this.isFixmeRequired()) this.showFixme();
		
		// we have resumed it
		resumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// we have stopped it again
		resumed = false;
		
		// close leftover locks
		this.unlockUi();
		
		// Paired with the increment in onResume so the application's count reflects resumed
		// activities.
		WebnetApplication.getInstance().decrementActivityCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// we have stopped it again
		resumed = false;
		
		// The watcher is fetched before unregistering; it may be null, and then no leak watch is
		// started.
		RefWatcher refWatcher = WebnetApplication.getInstance().getRefWatcher(this);
		if(EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		if(refWatcher != null) refWatcher.watch(this);
	}

	// Back navigation overriding

	protected boolean isBackHandled() { 
		return true; 
	}
	
	protected boolean isBackBlockedByLock() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		// When a subclass returns false, the back press is swallowed completely and super is never
		// called.
		if(!isBackHandled()) {
			return;
		}
		
		if(isBackBlockedByLock()) {
			synchronized (this) {
				// Back navigation proceeds only with no locks held; for example, after two lockUi
				// calls and one unlockUi the counter is 1 and back is ignored.
				if (this.lockUiCounter.get() <= 0) {
					super.onBackPressed();
				}
			}
		} else {
			super.onBackPressed();
		}
	}

	// LockUnlockUiInterface methods

	protected boolean isFixmeRequired() {
		return WebnetApplication.getInstance().isLockShown();
	}

	/** Locks the UI; the first lock shows the busy spinner with the given delay. */
	@Override
	public void lockUi(int delay) {
		AppLog.debug("[WEBNET ACTIVITY] lock, mLockUiCounter = " + this.lockUiCounter + ", delay = " + delay);		
	    synchronized (this) {
	        // getAndIncrement returns the old value, so only the 0-to-1 transition shows a
	        // spinner. Example: lock, lock gives counter 2 with one spinner; unlock gives 1 and
	        // the spinner stays; a second unlock gives 0 and the spinner is hidden.
	        if (this.lockUiCounter.getAndIncrement() == 0) {
	            this.showBusySpinner(delay);
	        }
	    }
	}
	
	@Override
	public void lockUiDefault() {
		lockUi(1 * 1000);
	}

	/** Unlocks the UI; the busy spinner is hidden once all locks are released. */
	@Override
	public void unlockUi() {
		AppLog.debug("[WEBNET ACTIVITY] unlock, mLockUiCounter = " + this.lockUiCounter.get());
	    synchronized (this) {
	        // An unlock without a matching lock would reach -1; resetting to 0 keeps the next
	        // lockUi able to show the spinner.
	        if (this.lockUiCounter.decrementAndGet() < 0) {
	        	this.lockUiCounter.set(0);
	        }
	        if (this.lockUiCounter.get() == 0) {
	            // With no spinner present, hideBusySpinner only logs, so an extra unlock is
	            // harmless here.
	            this.hideBusySpinner();
	        } else {
	            AppLog.debug("[WEBNET ACTIVITY] unlock, wasn't 0, now mLockUiCounter = " + this.lockUiCounter.get());
	        }
	    }
	}

	// Busy spinner

	private void showBusySpinner(int delay) {
		try {
			// Skips showing on an activity that is no longer alive; the lock count has already
			// been incremented by the caller.
			if(!DialogHelper.isActivityAlive(this)) {
				AppLog.debug("[WEBNET ACTIVITY] cannot show (anymore)");
				return;
			}
			synchronized (this) {
				// Guards against a second spinner if one is still attached from an earlier lock.
				if (this.busySpinner != null) {
					AppLog.debug("[WEBNET ACTIVITY] spinner already activated");
					return;
				}
				this.busySpinner = new BusySpinnerFragment();
				this.busySpinner.setDelay(delay);
				this.busySpinner.show(this.getSupportFragmentManager(), "busy_spinner");
			}
		} catch (Exception e) {
			// Any failure while creating or showing is logged and swallowed, leaving busySpinner
			// as assigned before the failing call.
			AppLog.debug("[WEBNET ACTIVITY] Error in showing a busy spinner", e);
		}
	}

	private void hideBusySpinner() {
		try {
			synchronized (this) {
				if (this.busySpinner != null) {
					this.busySpinner.dismiss();
					// Cleared so the next first lock creates a fresh spinner fragment.
					this.busySpinner = null;
				} else {
					AppLog.debug("[WEBNET ACTIVITY] mBusySpinner == null");
				}
			}
		} catch (Exception e) {
			AppLog.debug("[WEBNET ACTIVITY] Error in hiding a busy spinner", e);
		}
	}

	// Layout tweaks

	protected void applyContentLayout() {
		ViewGroup root = (ViewGroup) this.findViewById(android.R.id.content);
		// Uses the first child of the content frame, which is the root of the layout passed to
		// setContentView; that root must be a ViewGroup or the cast fails.
		this.applyWebnetLayout((ViewGroup) root.getChildAt(0));
	}

	protected void applyWebnetLayout(ViewGroup layout) {
		FormatUtils.applyFonts(this, layout);
	}

	// Special Webnet methods

	/** Logs a FIXME message. */
	public void showFixme() {
		AppLog.debug("[WEBNET ACTIVITY] FIXME");
	}

	// Fragment handling

	protected void showFragment(BaseFragment fragment) {
		this.showFragment(fragment, true);
	}

	protected void showFragment(BaseFragment fragment, boolean addToBackStack) {
		this.replaceFragment(fragment, addToBackStack, R.id.fragment_container, "fragment");
	}

	protected void replaceFragment(BaseFragment fragment, boolean addToBackStack,
			int holderId, String fragmentTag) {
		FragmentManager manager = this.getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.replace(holderId, fragment, fragmentTag);
		if (addToBackStack) {
			// A null name adds an unnamed back-stack entry, so back press pops this replacement.
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}

	// Dialog handling

	public void showErrorDialog(final Integer id) {
		// Uses level 1 and the default error title; id is a string resource for the body.
		this.showErrorDialog(1, R.string.dialog_error_title, id);
	}

	public void showErrorDialog(final Integer level, final Integer title, final Integer body) {
		this.showErrorDialog(level, this.getString(title), this.getString(body));
	}

	public void showErrorDialog(final Integer level, final String title, final String body) {
		this.showGenericDialog(level, title, body, null);
	}

	public void showGenericDialog(final Integer level, final String title, final String body,
			final String buttonText) {
		if(!DialogHelper.isActivityAlive(this)) {
			return;
		}
		
		FragmentManager manager = this.getSupportFragmentManager();
		MessageDialogFragment dialog 
			= MessageDialogFragment.newInstance(level, title, body, buttonText);
		dialog.show(manager, "genericdialog");
	}

	public void showConfirmDialog(final Integer id, final Integer btnText) {
		// Routes id as the level and btnText as the body string resource, with the default
		// confirmation title.
		this.showConfirmDialog(id, R.string.dialog_confirmation_title, btnText);
	}

	public void showConfirmDialog(final Integer level, final Integer title, final Integer body) {
		this.showYesNoDialog(level, this.getString(title), this.getString(body));
	}

	public void showYesNoDialog(final Integer level, final String title, final String body) {
		if(!DialogHelper.isActivityAlive(this)) {
			return;
		}
		
		FragmentManager manager = this.getSupportFragmentManager();
		YesNoDialogFragment dialog 
			= YesNoDialogFragment.newInstance(level, title, body);
		dialog.show(manager, "genericyesnodialog");
	}

	public Dialog createDialog(final Integer level, final String title, final String body,
			final String buttonText, final View.OnClickListener listener) {
		// Stays null when the activity is not alive or when building or showing the dialog throws,
		// so callers must check for null.
		Dialog dialog = null;
		try {
			if(!DialogHelper.isActivityAlive(this)) {
				return dialog;
			}
			
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_fragment);

			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
			((TextView) dialog.findViewById(R.id.dialog_body)).setText(body);

			if (listener != null) {
				// A dialog with a listener can only be closed through its button, not by back
				// press or outside touch.
				dialog.setCancelable(false);
			}

			Button button = (Button) dialog.findViewById(R.id.dialog_button_ok);
			button.setText(buttonText);
			button.setOnClickListener(new DialogClickListener(this, listener, dialog));
			dialog.show();

		} catch (Exception e) {
			dialog = null;
			AppLog.debug("[WEBNET ACTIVITY] Error in showing a dialog", e);
		}
		return dialog;
	}

	// View handling

	protected void showMessage(Integer viewId, String msg) {
		FormatUtils.show(this, viewId.intValue(), msg);
	}

	protected void showMessageResource(Integer viewId, Integer msgId) {
		FormatUtils.show(this, viewId.intValue(), msgId);
	}

	public void setIndicator(final Integer resId, final boolean enabled) {
		FormatUtils.show(this, resId.intValue(), enabled);
	}

	protected void setViewVisibility(Integer viewId, Integer visibility) {
		FormatUtils.setVisibility(this, viewId.intValue(), visibility.intValue());
	}

	// Event handling

	public void onEventMainThread(ConnectionResult conn) {
		if (conn != null && conn.hasResolution()) {
			try {
				// Let the user resolve the issue with Google Play services.
				conn.startResolutionForResult(this, 6891);
			} catch (IntentSender.SendIntentException e) {
				// unable to resolve in the app
				AppLog.error("[WEBNET ACTIVITY] GMS Location services resolution failed");
			}
		} else {
			// unable to resolve in the app
			AppLog.warn("[WEBNET ACTIVITY] GMS Location services resolution not available");
		}
	}

	/**
	 * @return true if a process of this application runs in the foreground
	 */
	public boolean isAppInForeground()
	{
	     ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

	    // Checks every process of the device list; a process belongs to this app when its uid
	    // matches the app's own uid.
	    List<RunningAppProcessInfo> processes = am.getRunningAppProcesses();
	    Iterator<RunningAppProcessInfo> i = processes.iterator();

	    while (i.hasNext()) {
	          RunningAppProcessInfo info = i.next();

	          if(info.uid == this.getApplicationInfo().uid)
	          {
	               // Only the exact foreground importance counts; visible or service processes of
	               // the app give false.
	               if(info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
	               {
	                    return true;
	               }  
	          }
	    }
	    return false;
	}
}
