package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

/**
 * Tapping the avatar takes a photo; the thumbnail comes back to the fragment's onActivityResult
 * under request code 8760.
 */
class AvatarClickListener implements View.OnClickListener {

	final DriverProfileFragment fragment;

	AvatarClickListener(DriverProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 8760);
	}
}
