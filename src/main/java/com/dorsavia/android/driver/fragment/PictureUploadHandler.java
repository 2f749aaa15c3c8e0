/*
 * Handles the response to a driver profile picture upload. On success it reloads the picture from
 * pictureUrl into the fragment's avatar view, bypassing Picasso's network and memory caches so the
 * new image shows. On failure it only logs the status code.
 */
package com.dorsavia.android.driver.fragment;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

class PictureUploadHandler extends com.loopj.android.http.AsyncHttpResponseHandler {
	private String pictureUrl;
	final DriverProfileFragment fragment;

	PictureUploadHandler(DriverProfileFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers,
			byte[] responseBody) {
		AppLog.debug("[DRIVER PROFILE] Driver picture uploaded with success");
		Picasso.with(fragment.getActivity().getApplicationContext())
				.load(pictureUrl).noFade().fit().centerCrop()
				.networkPolicy(NetworkPolicy.NO_CACHE)
				.memoryPolicy(MemoryPolicy.NO_CACHE)
				.placeholder(R.drawable.driver_avatar_default)
				.error(R.drawable.driver_avatar_default).into(fragment.avatarView);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		AppLog.warn("[DRIVER PROFILE] Driver picture NOT uploaded Code:"
				+ Integer.toString(statusCode), error);
	}

	/**
	 * Returns the same handler so it can be set up inline at the upload call; the URL must be set
	 * before a success response arrives.
	 */
	com.loopj.android.http.AsyncHttpResponseHandler withPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
		return this;
	}

}
