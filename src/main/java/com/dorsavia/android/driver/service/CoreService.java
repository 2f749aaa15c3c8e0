/*
 * A started and bound service that keeps one ongoing notification, id 1, showing the driver's
 * status. onCreate posts a default notification with the app name. Each onStartCommand whose
 * intent has extras takes the "profile" parcelable and reposts the notification. Reposting also
 * publishes a sticky DriverStatusEvent on the default EventBus when a profile is set. onDestroy
 * cancels notification 1.
 */
package com.dorsavia.android.driver.service;

import logging.AppLog;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.RedirectorActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.model.DriverProfileData;

import de.greenrobot.event.EventBus;

/**
 * Background service that keeps the driver status notification
 * 
 * 
 */
public class CoreService extends Service
{

	/**
	 * Returned to every client that binds.
	 */
	private final IBinder binder = new CoreServiceBinder(this);
	/**
	 * Null until an intent with extras arrives. While null, the notification shows the app name,
	 * empty text and the main icon.
	 */
	protected DriverProfileData driverProfile;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onCreate()
	{
		Context context = WebnetApplication.getInstance();
		showNotification(context);
	}

	@Override
	public void onDestroy()
	{
		NotificationManager notificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void showNotification(Context context)
	{
		String title = WebnetApplication.getInstance().getResources()
				.getString(R.string.app_name);
		int icon = R.drawable.ic_stat_notification_main_service;
		String content = "";
		if (driverProfile != null)
		{
			content = driverProfile.getNotificationText();
			// Sticky, so subscribers that register later still receive the last status.
			EventBus.getDefault().postSticky(new DriverStatusEvent(driverProfile.getStatus()));
			// Status 1 means available, 2 on a break, 4 flag down and 3 going home. Any other
			// value keeps the app name and main icon but still uses the profile's text.
			switch (driverProfile.getStatus())
			{
				case 1:
					title = getString(R.string.driver_status_available);
					icon = R.drawable.ic_driver_status_icon_available;
					break;
				case 2:
					title = getString(R.string.driver_status_on_a_break);
					icon = R.drawable.ic_driver_status_icon_on_a_break;
					break;
				case 4:
					title = getString(R.string.driver_status_flag_down);
					icon = R.drawable.ic_driver_status_icon_flag_down;
					break;
				case 3:
					title = getString(R.string.driver_status_going_home);
					icon = R.drawable.ic_driver_status_icon_end_of_shift;
					break;
			}
		}
		Notification n = new Notification(icon, null, System.currentTimeMillis());
		// Ongoing and no-clear, so the user cannot swipe it away.
		n.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		Intent notificationIntent = new Intent(context, RedirectorActivity.class);
		// Tapping the notification opens RedirectorActivity.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		n.contentIntent = resultPendingIntent;
		// JELLY_BEAN and later set maximum priority; HONEYCOMB up to JELLY_BEAN use the
		// high-priority flag instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				n.priority = Notification.PRIORITY_MAX;
			} else
			{
				n.flags |= Notification.FLAG_HIGH_PRIORITY;
			}
		}
		n.setLatestEventInfo(WebnetApplication.getInstance(), title, content, resultPendingIntent);
		NotificationManager notificationManager =
			(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing id 1 replaces the previous notification instead of adding one.
		notificationManager.notify(1, n);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AppLog.log("[CORE SERVICE] received a new intent");
		if (intent != null)
		{
			AppLog.log(intent);
			if (intent.getExtras() != null)
			{
				// If the extras lack "profile", this sets driverProfile to null and the
				// notification returns to the default.
				driverProfile = intent.getParcelableExtra("profile");
				showNotification(WebnetApplication.getInstance());
			}
		}
		// START_STICKY lets the system recreate the service with a null intent, which the null
		// check skips.
		return START_STICKY;
	}
}
