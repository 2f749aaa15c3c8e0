/*
 * Shows a one-button message dialog whose type, title, message and optional button label travel in
 * the fragment's argument Bundle. newInstance packs them, and bindViews reads them back into the
 * views of R.layout.dialog_fragment. The type only picks the title colour.
 */
package com.dorsavia.android.driver.fragment.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.base.BaseDialogFragment;
import com.cylavik.toast.FormatUtils;

public class MessageDialogFragment extends BaseDialogFragment {

	public static MessageDialogFragment newInstance(int type, String title, String message) {
		return newInstance(type, title, message, null); 
	}
	/**
	 * A null button is stored as is; bindViews then uses the default OK label.
	 */
	public static MessageDialogFragment newInstance(int type, String title, String message, String button) {
		MessageDialogFragment instance = new MessageDialogFragment();
		Bundle b = new Bundle();
		b.putInt(BundleKeys.TYPE, type);
		b.putString(BundleKeys.TITLE, title);
		b.putString(BundleKeys.MESSAGE, message);
		b.putString(BundleKeys.BUTTON, button);		
		instance.setArguments(b);		
		return instance;
	}
		
	@Override
	protected int getLayoutResource() {
		return R.layout.dialog_fragment;
	}
	@Override
	protected void bindViews(View v) {
		Button ok = (Button) v.findViewById(R.id.dialog_button_ok); 
		// The click is handled by ButtonClickListener, which is given this fragment.
		ok.setOnClickListener(new ButtonClickListener(this));		
		final Bundle b = getArguments();
		int bg = R.color.dialogDefaultBg;
		// Type 1 gives the error colour and type 0 gives the ok colour, which is also the result
		// when the key is absent. Any other value, e.g. 2, keeps the default background colour.
		switch(b.getInt(BundleKeys.TYPE, 0)) {
		case 1:
			bg = R.color.dialogErrorBg;
			break;
		case 0:
			bg = R.color.dialogOkBg;
			break;
		}
		((TextView)v.findViewById(R.id.dialog_title)).setTextColor(getResources().getColor(bg));
		FormatUtils.setText(v, R.id.dialog_title, b.getString(BundleKeys.TITLE));
		FormatUtils.setText(v, R.id.dialog_body, b.getString(BundleKeys.MESSAGE));
		ok.setText((b.getString(BundleKeys.BUTTON) != null) ? b.getString(BundleKeys.BUTTON) : getString(R.string.dialog_button_ok));
	}

	/**
	 * The keys must match between newInstance and bindViews.
	 */
	public static class BundleKeys {
		
		public static final String TYPE = "type";
		public static final String TITLE = "title";
		public static final String MESSAGE = "msg";
		public static final String BUTTON = "button";		
	}
}
