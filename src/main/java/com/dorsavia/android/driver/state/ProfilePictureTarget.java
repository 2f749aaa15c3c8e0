/*
 * Picasso target for the profile picture download after login; it only logs whether the bitmap
 * arrived and does not keep the bitmap.
 */
package com.dorsavia.android.driver.state;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import logging.AppLog;

/**
 * Receives the profile picture downloaded after login; the download itself refreshes the cache.
 */
class ProfilePictureTarget implements Target {

    final LoginAsyncTask task;

    ProfilePictureTarget(LoginAsyncTask task) {
        this.task = task;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        AppLog.debug("[DRIVER STATE MANAGER] Profile picture loaded");
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        AppLog.debug("[DRIVER STATE MANAGER] Profile picture not loaded");
    }

    /**
     * No placeholder is shown, so there is nothing to do before the load.
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }
}
