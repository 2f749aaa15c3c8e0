package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.dorsavia.android.driver.api.ApiClient;
import com.dorsavia.android.driver.api.ApiConfig;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.util.LocationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows the driver's name, email, licence expiry and avatar. A new photo returned through
 * onActivityResult is shown and uploaded.
 */
public final class DriverProfileFragment extends BaseFragment {

	//  local variable to hold ui elements
	TextView nameView;
	TextView emailView;
	TextView expiryView;

	View emailContainer;
	View expiryContainer;
	ImageView avatarView;

	//  local variable to store driver profile data
	DriverProfileData driverProfile;

	@Override
	protected int getLayoutResId() {
		return R.layout.driver_profile_fragment;
	}

	@Override
	protected void setupViews(View view) {
		DriverStateManager driverStateManager = DriverStateManager.getInstance(app);
		// The profile is dereferenced at once, so getProfile must not return null here.
		driverProfile = driverStateManager.getProfile();
		AppLog.info("[DRIVER PROFILE FRAGMENT] Driver pk: " + driverProfile.getPk());

		nameView = (TextView) view.findViewById(R.id.name);
		nameView.setText(driverProfile.getName());

		emailView = (TextView) view.findViewById(R.id.email);
		emailContainer = view.findViewById(R.id.email_container);
		
		expiryView = (TextView) view.findViewById(R.id.expirydate);
		expiryContainer = view.findViewById(R.id.expirycontainer); 
		
		avatarView = ((ImageView) view.findViewById(R.id.avatar));
		avatarView.setOnClickListener(new AvatarClickListener(this));
		
		String url = ApiConfig.getBaseUrl() + "/driver/profile/picture?access_token="
				+ driverProfile.getAccessToken();

		Picasso.with(getActivity().getApplicationContext())
				.load(url)
				.noFade()
				.fit()
				.centerCrop()
				.placeholder(R.drawable.driver_avatar_default)
				.error(R.drawable.driver_avatar_default)
				.into(avatarView);
	     
		// Only an exactly empty string hides the email row.
		if (!"".equals(driverProfile.getEmail())) {
			// * Email is filled
			emailView.setText(driverProfile.getEmail());
			emailContainer.setVisibility(View.VISIBLE);
		} else {
			// * Email was not set up in profile
			emailContainer.setVisibility(View.GONE);
		}
		
		// Expiry is shown only when the value parses. When parseRfc3339ToMillis returns null, the
		// container is left as the layout set it.
		if (driverProfile.getLicenseExpiry() != null) {
			try {
				Long timestamp = LocationUtils.parseRfc3339ToMillis(driverProfile.getLicenseExpiry());
				if (timestamp != null) {
					// Medium-length date in the device's current locale.
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
					expiryView.setText(dateFormat.format(new Date(timestamp)));
					expiryContainer.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				// * Exception occured during the printing of the license expiry date
				AppLog.error("[DRIVER PROFILE FRAGMENT] Exception occured during the printing of the license expiry date", e);
				expiryContainer.setVisibility(View.GONE);
			}
		} else {
			expiryContainer.setVisibility(View.GONE);
		}
		

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent result) {
		RequestParams params = new RequestParams();

    	String url = "";
    	String pictureUrl ="";
    	// Without a profile both URLs stay empty, which skips the cache eviction and the upload
    	// below.
    	if (driverProfile != null) {
            url = ApiConfig.getBaseUrl() + "/driver/profile/picture?access_token="
            		+ driverProfile.getAccessToken();
            pictureUrl = ApiConfig.getBaseUrl() + "/driver/profile/picture?access_token="
            		+ driverProfile.getAccessToken();
    	}
    	
		// * 8760 is the camera capture request code
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 8760) {
			AppLog.info("[DRIVER PROFILE] Driver Profile picture taken");

			// * Retrieving the bitmap
			Bitmap photo = (Bitmap) result.getExtras().get("data");
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 0 is ignored.
				photo.compress(Bitmap.CompressFormat.PNG, 0, stream);
				byte[] pictureAsBytes = stream.toByteArray();
				params.put("file", new ByteArrayInputStream(pictureAsBytes),
						"picture.png");
			} catch (NullPointerException exc) {
				// * The retrieved bitmap can be null for example when closing
				// the camera before picture capture happens, the activity
				// doesn't stop, so this is to avoid any crash
				AppLog.error("Error converting the driver picture to PNG ",
						exc);
				return;
			}

			// The displayed bitmap and the upload both use the same photo.
			try {
				// * Clear picasso cache in order to get the updated driver
				// picture
				if (!TextUtils.isEmpty(pictureUrl)) {
					Picasso.with(
							getActivity().getApplicationContext()).invalidate(
							pictureUrl);
				}
				
				// The view is gone when the result comes after the activity was recreated; the
				// photo is then only uploaded.
				if (getView() != null) {
					((ImageView) getView().findViewById(R.id.avatar))
							.setImageBitmap(photo);
				}
				if (driverProfile != null && !TextUtils.isEmpty(url)) {
					// The handler keeps pictureUrl so it can reload the avatar once the upload
					// succeeds.
					ApiClient.upload(url, params,
							new PictureUploadHandler(this).withPictureUrl(pictureUrl));
				}
			} catch (NullPointerException exc) {
				AppLog.error(
						"[DRIVER PROFILE FRAGMENT] Profile picture displaying throw ",
						exc);
			}

		} else {
			// Any other request code, or a cancelled result, goes to the default handling.
			super.onActivityResult(requestCode, resultCode, result);
		}
	}
}
