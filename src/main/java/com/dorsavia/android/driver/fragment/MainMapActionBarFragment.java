package com.dorsavia.android.driver.fragment;

import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.ui.MenuListener;

/**
 * The map's action bar: the driver status icon and label, kept current while the fragment is
 * resumed.
 */
public final class MainMapActionBarFragment extends BaseFragment implements View.OnClickListener {

	protected ActionBarStatusListener statusListener = new ActionBarStatusListener(this);

	@Override
	protected int getLayoutResId() {
		return R.layout.main_map_action_bar_fragment;
	}

	@Override
	protected void setupViews(View view) {
		view.findViewById(R.id.button_status).setOnClickListener(this);
	}

	/** The status icon opens the host's driver status menu. */
	@Override
	public void onClick(View v) {
		((MenuListener) getActivity()).updateDriverStatusButtons();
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
