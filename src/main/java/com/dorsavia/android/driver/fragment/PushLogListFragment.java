/*
 * Shows the current driver's stored push-message log, reloading it on resume, on the refresh
 * button and on every push received while resumed. reloadCursor queries the log, swaps the cursor
 * into PushLogAdapter, closes the previously held CursorHelper and toggles between the list and an
 * empty placeholder. Tapping a row opens that message in DetailViewerActivity. The copy and mail
 * buttons export a plain-text dump built from a separate query. The push subscription is added in
 * onResume and removed in onPause.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.DetailViewerActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.model.PushMessageData;
import com.dorsavia.android.driver.settings.AppSettings;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.state.PushMessagePublisher;
import com.dorsavia.android.driver.state.PushListener;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import java.util.Date;

public final class PushLogListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    protected PushLogAdapter adapter;

    /**
     * Holds the cursor the adapter is showing; it is closed only when replaced by a newer query or
     * in onDestroy.
     */
    protected CursorHelper pushLogCursor;

    @Override
    protected int getLayoutResId() {
        return R.layout.push_log_list_fragment;
    }

    @Override
    protected void setupViews(View view) {

        for (int v : new int[] {R.id.button_refresh, R.id.button_copy, R.id.button_mail }) {
            view.findViewById(v).setOnClickListener(this);
        }

        ListView list = (ListView) view.findViewById(R.id.list);
        adapter = new PushLogAdapter(this, getActivity(), null, 0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // subscribe to push messages
        PushMessagePublisher.getInstance(WebnetApplication.getInstance()).subscribe(pushListener);

        // Reloading after subscribing also picks up messages logged while the fragment was paused.
        reloadCursor();
    }

    @Override
    public void onPause() {
        PushMessagePublisher.getInstance(WebnetApplication.getInstance()).unsubscribe(pushListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {

        if (pushLogCursor != null) {
            pushLogCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        // The adapter row id is used as the message id, and the lookup is scoped to the current
        // driver; a null result is only logged.
        PushMessageData pushNotification = PushMessageData.find(
                DriverStateManager.getInstance(app).getDriverId(),
                id);

        if (pushNotification != null) {

            // show details
            Intent intent = new Intent();
            intent.putExtra("type", 1);
            intent.putExtra("message", pushNotification);
            ActivityLauncher.startActivityForResult(parentActivity, DetailViewerActivity.class, 6, intent);
            // The slide-in-up and fade-out animations replace the default transition for this
            // launch.
            parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
        }
        else {
            AppLog.error("[PUSH LOG LIST FRAGMENT] can't find log entry!");
        }
    }

    protected void reloadCursor() {

        CursorHelper holder = PushMessageData.query(DriverStateManager.getInstance(app).getDriverId());
        if (holder != null && holder.getCursor() != null) {

            Cursor cursor = holder.getCursor();
            AppLog.debug("[PUSH LOG LIST FRAGMENT] " + getClass().getName() + "cursor item count: " + cursor.getCount());

            // swapCursor returns the old cursor without closing it, so the old holder is closed
            // just below, once the adapter no longer refers to it.
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();

            if (pushLogCursor != null) {
                pushLogCursor.close();
            }
            pushLogCursor = holder;
        }

        //
        // list or empty placeholder
        //

        if (adapter.getCount() > 0) {
            // When the query yields no cursor the previous one stays in the adapter, and this
            // toggle follows its count; with nothing ever loaded the count is 0 and the
            // placeholder shows.
            FormatUtils.setVisibility(getView(), R.id.list_container, View.VISIBLE);
            FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.GONE);
        }
        else {
            FormatUtils.setVisibility(getView(), R.id.list_container, View.GONE);
            FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.VISIBLE);
        }
    }

    /////////////// SUBSCRIPTION LISTENERS /////////////

    protected PushListener pushListener = new PushListener() {
        @Override public void onPushMessageReceived(final String notificationType, final Object extra) {
            // runOnUiThread moves the reload onto the main thread, which adapter and view updates
            // require; when already on it, the reload runs at once.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadCursor();
                }
            });
        }
    };

    /////////////////// UI HANDLING ////////////////////

    protected String formatTimestamp(Long timestamp) {

        String prefix = FormatUtils.formatDate(timestamp, "yyyy-MM-dd HH:mm:ss") + " (";

        Long diff = Math.abs(timestamp - System.currentTimeMillis());
        // Math.abs makes past and future times read alike. Under a minute shows seconds by integer
        // division, so 45,300 ms gives "45s". From 60,000 ms on, the FormatUtils relative text is
        // used with its first character dropped.
        if (diff >= 60 * 1000) {
            prefix += FormatUtils.formatRelative(timestamp).substring(1);
        }
        else {
            prefix += (diff / 1000) + "s";
        }

        return prefix + " ago)";
    }

    protected String buildDebugText() {

        // The header formats the current time, so its age part reads "(0s ago)".
        String s = "Created at " + formatTimestamp(new Date().getTime()) + "\n";

        // A separate query is used so the dump never moves or closes the cursor the adapter is
        // displaying.
        CursorHelper holder = PushMessageData.query(DriverStateManager.getInstance(app).getDriverId());
        Cursor cursor = holder != null ? holder.getCursor() : null;

        if (cursor != null && cursor.getCount() > 0) {
            // A fresh cursor starts before the first row, so moveToNext visits each row once.
            while (cursor.moveToNext()) {

                PushMessageData log = new PushMessageData(cursor);

                s += "\n";
                s += formatTimestamp(log.getDate().getTime()) + "\n";

                s+= log.getType();
                if (log.getSubType() != null) {
                    s+= " / " + log.getSubType();
                }
                s+= "\n";


                s+= log.getChannel() + "\n";
                s+= log.getStatus() + "\n";
            }
        }

        // Both the cursor and its holder are closed here because this query is not shared with the
        // adapter.
        if (cursor != null) {
            cursor.close();
        }
        if (holder != null) {
            holder.close();
        }

        return s;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_refresh: {
                reloadCursor();
                break;
            }

            case R.id.button_copy: {

                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // setText replaces the clipboard contents with the whole dump.
                cm.setText(buildDebugText());

                ToastTools.showOk(R.string.debug_data_copied_to_clipboard);
                break;
            }

            case R.id.button_mail: {

                String[] recipients = {AppSettings.getSupportEmail()};
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                emailIntent.setType("text/plain");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.debug_mail_subject));
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildDebugText());
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    // The chooser lets the user pick a mail app; any exception while launching
                    // shows an error toast instead.
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.appinfo_mail_chooser_title)));
                } catch (Exception e) {
                    ToastTools.showError(R.string.appinfo_mail_failed_to_launch_mail_app);
                }
                break;
            }
        }
    }
}
