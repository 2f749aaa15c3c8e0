/*
 * Asks a yes/no question and reports the answer to the host activity, tagged with the caller's
 * integer id so one activity can tell several dialogs apart. newInstance stores the id, title,
 * message and an optional Yes label as arguments. onAttach keeps the activity as the listener.
 * bindViews routes both buttons to onClick, which calls the listener and then dismisses.
 */
package com.dorsavia.android.driver.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.base.BaseDialogFragment;
import com.cylavik.toast.FormatUtils;

public class YesNoDialogFragment extends BaseDialogFragment implements View.OnClickListener {

	public static YesNoDialogFragment newInstance(int id, String title, String message) {
		return newInstance(id, title, message, null); 
	}
	/**
	 * The id is never read by the dialog itself; it is passed back unchanged in both callbacks.
	 */
	public static YesNoDialogFragment newInstance(int id, String title, String message, String button) {
		YesNoDialogFragment instance = new YesNoDialogFragment();
		Bundle b = new Bundle();
		b.putInt(BundleKeys.ID, id);
		b.putString(BundleKeys.TITLE, title);
		b.putString(BundleKeys.MESSAGE, message);
		b.putString(BundleKeys.BUTTON, button);
		instance.setArguments(b);		
		return instance;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.dialog_yes_no_fragment;
	}

    /**
     * Null until onAttach runs, so onClick relies on the fragment being attached.
     */
    protected ConfirmDialogListener listener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ConfirmDialogListener, or this cast throws ClassCastException
        // on attach.
        listener = (ConfirmDialogListener) activity;
    }

	@Override
	protected void bindViews(View v) {
		int[] clickableIds = {
			R.id.dialog_button_yes,
            R.id.dialog_button_no
		};
		// Both buttons share this fragment's onClick, which dispatches on the view id.
		for (int id:clickableIds) {
			v.findViewById(id).setOnClickListener(this);
		}

		final Bundle b = getArguments();
		FormatUtils.setText(v, R.id.dialog_title, b.getString(BundleKeys.TITLE));
		FormatUtils.setText(v, R.id.dialog_body, b.getString(BundleKeys.MESSAGE));
		// A null label keeps the layout's Yes text.
		if (b.getString(BundleKeys.BUTTON) != null) {
			FormatUtils.setText(v, R.id.dialog_button_yes, b.getString(BundleKeys.BUTTON));
		}
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other id do nothing and leave the dialog open.
		switch (v.getId()) {
			case R.id.dialog_button_yes:
				Bundle b = getArguments();
                // The listener is called before dismiss, while the arguments are still reachable.
                listener.onDialogConfirmed(b.getInt(BundleKeys.ID));
                dismiss();
				break;
            case R.id.dialog_button_no:
                b = getArguments();
                listener.onDialogCancelled(b.getInt(BundleKeys.ID));
                dismiss();
                break;
        }
	}

	public static class BundleKeys {
		public static final String ID = "id";
		public static final String TITLE = "title";
		public static final String MESSAGE = "msg";
		public static final String BUTTON = "button";
	}
}
