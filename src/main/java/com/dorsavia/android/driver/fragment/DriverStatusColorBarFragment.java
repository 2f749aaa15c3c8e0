package com.dorsavia.android.driver.fragment;

import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.state.DriverStateManager;

/**
 * A bar coloured by the driver status, kept current while the fragment is resumed.
 */
public final class DriverStatusColorBarFragment extends BaseFragment {

	protected DriverStatusColorListener statusListener = new DriverStatusColorListener(this);

	@Override
	protected int getLayoutResId() {
		return R.layout.driver_status_color_bar_fragment;
	}

	@Override
	protected void setupViews(View view) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Flag 1 paints the current status at once.
		DriverStateManager.getInstance(app).addStateListener(statusListener, 1);
	}

	@Override
	public void onPause() {
		DriverStateManager.getInstance(app).removeStateListener(statusListener);
		super.onPause();
	}
}
