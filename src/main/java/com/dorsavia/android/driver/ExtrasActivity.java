/*
 * Lets the driver review the extras on the active booking and remove them by swiping. When the
 * office allows it, the driver can also add extras from the office's list through a spinner with a
 * price field. The list lives in the extras field, which the list adapter also holds, and survives
 * recreation through saved state together with requestPending. Booking listeners are attached
 * while resumed and detached in onPause. Office update events either refresh the spinner or show a
 * dialog, and an event without an updated office closes the screen.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.nhaarman.listviewanimations.appearance.simple.ScaleInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.OfficeSettingsDao;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.ExtraData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.OfficeSettingsData;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.state.OfficeManager;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import java.util.ArrayList;
import java.util.Locale;

public class ExtrasActivity extends BaseActivity {

    /* pkg */EditText valueEdit;
    /* pkg */ExtrasListAdapter extrasAdapter;
    /**
     * Null when editing was not allowed at creation; the office update handler builds it on first
     * need.
     */
    private ExtrasSpinnerAdapter spinnerAdapter;
    /* pkg */DynamicListView extrasListView;
    /* pkg */ArrayList extras;
    /* pkg */ArrayList officeExtras;
    /* pkg */OfficeSettingsData officeSettings;
    /* pkg */BookingData booking;
    /* pkg */BookingManager bookingManager;
    /* pkg */ExtraData selectedExtra;

    /* pkg */boolean updateNotified = false;
    /* pkg */boolean extrasChanged = false;
    /* pkg */boolean requestPending = false;
    /**
     * Read-only price display, shown when no extra is selected or the selected one has a fixed
     * price.
     */
    private TextView valueView;
    private ImageButton addNewButton;

    /**
     * Builds the screen only when an active booking exists and the office settings load. Otherwise
     * it finishes without setting a layout, so none of the later view lookups run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("[EXTRAS ACTIVITY] onCreate called");
        bookingManager = BookingManager.getInstance(WebnetApplication
                .getInstance());

        booking = bookingManager.getActiveBooking();

        if (booking == null) {
            AppLog.error("[EXTRAS ACTIVITY] no active booking available");
            finish();
            return;
        }

        if (loadOfficeSettings()) {
            if (savedInstanceState != null) {
                // A list in saved state means the extras had been edited, so extrasChanged is set
                // again to keep saving it on the next recreation.
                if (savedInstanceState.containsKey("extras")) {
                    extras = savedInstanceState.getParcelableArrayList("extras");
                    extrasChanged = true;
                    AppLog.debug("[EXTRAS ACTIVITY] booking extras restored from savedInstanceState");
                }

                // Defaults to false when the key is absent.
                requestPending = savedInstanceState.getBoolean("request_pending", false);
            }

            // Fresh starts, and saves made without edits, fall back to the booking's own extras.
            if (extras == null) {
                extras = booking.getExtras();
            }

            setContentView(R.layout.extras_list_fragment);

            getWindow().setGravity(Gravity.CENTER);

            // Editing allowed shows the add row with a spinner; not allowed hides the row and
            // leaves spinnerAdapter null, which the office update handler checks.
            if (officeSettings.isExtrasEditAllowed()) {
                // user is allowed to add new extras
            	setIndicator(R.id.extrasAddNewContainer,true);
                Spinner spinner = (Spinner) findViewById(R.id.extrasSpinner);
                OfficeData office = OfficeManager.getInstance(WebnetApplication.getInstance()).getOffice(booking.getOfficePk());

                // A missing office, or an office with no extras, closes the screen because the
                // spinner would have nothing to offer.
                if (office == null) {
                    AppLog.error("[EXTRAS ACTIVITY] should be able to load office object");
                    finish();
                    return;
                } else {
                    officeExtras = office.getExtras();

                    if (officeExtras == null || officeExtras.size() == 0) {
                        AppLog.error("[EXTRAS ACTIVITY] no extras specified by the office");

                        ToastTools.showError(R.string.extras_list_empty_notification);
                        finish();
                        return;
                    }
                }

                spinnerAdapter = new ExtrasSpinnerAdapter(this,
                        this, R.id.extrasSpinnerTextView,
                        officeExtras);

                spinnerAdapter
                        .setDropDownViewResource(R.layout.spinner_list_entry);
                spinner.setAdapter(spinnerAdapter);
                spinner.setOnItemSelectedListener(new ExtrasSpinnerSelectionListener(this));
            } else {
                // user is not allowed to add new extras
            	    		setIndicator(R.id.extrasAddNewContainer,false);
            }

            // Nothing is selected yet, so the editable price field starts empty, disabled and
            // gone.
            valueEdit = (EditText) findViewById(R.id.extrasValueEdit);
            valueEdit.setText("");
            valueEdit.setEnabled(false);
            valueEdit.setVisibility(View.GONE);

            valueView = (TextView) findViewById(R.id.extrasValueView);
            valueView.setText("");

            addNewButton = (ImageButton) findViewById(R.id.extrasAddNewButton);
            addNewButton.setOnClickListener(new ExtrasAddClickListener(this));
            
            setIndicator(R.id.extrasListContainer,true);
            // Exactly one of the empty placeholder and the list view is shown, chosen by whether
            // any extras exist.
            if(extras.size()>0){
            	setIndicator(R.id.extrasListEmpty,false);
                setIndicator(R.id.extrasListView,true);
            }else{
                setIndicator(R.id.extrasListEmpty,true);
                setIndicator(R.id.extrasListView,false);
            }

            extrasListView = (DynamicListView) findViewById(R.id.extrasListView);

            extrasAdapter = new ExtrasListAdapter(this,
                    this, extras);
            // The scale-in adapter wraps the list adapter for the appearance animation, which
            // starts after a 300 ms delay.
            ScaleInAnimationAdapter scaleInAnimationAdapter = new ScaleInAnimationAdapter(
                    extrasAdapter);
            scaleInAnimationAdapter.setAbsListView(extrasListView);
            scaleInAnimationAdapter.getViewAnimator().setInitialDelayMillis(
                    300);
            extrasListView.setAdapter(scaleInAnimationAdapter);

            // allow the user to remove items from the list
            extrasListView.enableSwipeToDismiss(new ExtrasDismissCallback(this));
            ((Button) findViewById(R.id.dialog_button_confirm))
                    .setOnClickListener(new ExtrasSaveClickListener(this));

            ((Button) findViewById(R.id.dialog_button_cancel))
                    .setOnClickListener(new ExtrasCancelClickListener(this));

            // Both listener fields are initialised when the activity object is built, before
            // onCreate, so they exist when registered here.
            bookingManager.addActionListener(bookingStateListener);
            bookingManager.addPhaseListener(bookingEventListener, 1);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug("[EXTRAS ACTIVITY] onResume called");

        // A restored pending flag locks the UI again, so a recreated screen does not take input
        // while the earlier request is still marked as pending.
        if (requestPending) {
            lockUi(0);
        }

        if (bookingManager != null) {
            // The booking is read again on each resume; if none is active any more, the screen
            // closes.
            booking = bookingManager.getActiveBooking();

            if (booking == null) {
                finish();
                return;
            }
            // onPause removed them
            bookingManager.addActionListener(bookingStateListener);
            bookingManager.addPhaseListener(bookingEventListener, 1);
        } else {
            AppLog.error("[EXTRAS ACTIVITY] Should always have access to booking manager!");
        }
    }

    @Override
    public void onPause() {
        AppLog.debug("[EXTRAS ACTIVITY] onPause called");

        if (bookingManager != null) {
            // Listeners are removed before super.onPause, so booking callbacks stop once the
            // screen pauses.
            bookingManager.removePhaseListener(bookingEventListener);
            bookingManager.removeActionListener(bookingStateListener);
        } else {
            AppLog.error("[EXTRAS ACTIVITY] Should always have access to booking manager!");
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.debug("[EXTRAS ACTIVITY] onSaveInstanceState called");

        // Unchanged extras are not saved, so a restore reloads them from the booking instead.
        if ((extras != null) && extrasChanged) {
            outState.putParcelableArrayList("extras", extras);
        }

        // Written on every save, so a restore sees the flag as it stood here.
        outState.putBoolean("request_pending", requestPending);
    }

    @Override
    public void onDestroy() {
        AppLog.debug("[EXTRAS ACTIVITY] onDestroy called");
        super.onDestroy();
    }

    // Broadcast Events
    public void onEventMainThread(OfficeUpdatedEvent event) {
        // filter...
        if (!event.getOfficePk().equals(booking.getOfficePk()))
            return;

        // Events for other offices were filtered out above. An empty office list takes priority,
        // then the edit permission decides between refreshing the lists and a permission-removed
        // dialog. The two dialog cases leave the next step to their dialog listener.
        if (event.hasUpdatedOffice()) {
            AppLog.debug("[EXTRAS ACTIVITY] Received new office settings.");

            // The new settings and office extras replace the ones loaded in onCreate.
            officeSettings = event.getUpdatedOffice().getSettings();
            officeExtras = event.getUpdatedOffice().getExtras();

            if ((officeExtras == null) || (officeExtras.size() == 0)) {
                AppLog.error("[EXTRAS ACTIVITY] All extras removed by the office");

                ExtrasRemovedDialogListener dialogListener = new ExtrasRemovedDialogListener(
                        this);
                String officeName = event.getUpdatedOffice().getName();

                // An empty office name is shown as "???" in the dialog text.
                if (TextUtils.isEmpty(officeName))
                    officeName = "???";

                String message = String.format(
                        getString(R.string.extras_all_removed_fmt), officeName);

                createDialog(0,
                        getString(R.string.generic_dialog_attention_title),
                        message, getString(R.string.dialog_button_ok),
                        dialogListener);
            } else if (officeSettings.isExtrasEditAllowed()) {
                // updateNotified limits the office-updated dialog to the first such event while
                // this activity lives; later updates refresh the lists without a dialog.
                if (!updateNotified) {
                    updateNotified = true;

                    OfficeUpdatedDialogListener dialogListener = new OfficeUpdatedDialogListener(this);
                    String officeName = event.getUpdatedOffice().getName();

                    if (TextUtils.isEmpty(officeName)) {
                        officeName = "???";
                    }

                    String message = String.format(
                            getString(R.string.office_updated_fmt), officeName);

                    createDialog(0,
                            getString(R.string.generic_dialog_attention_title),
                            message, getString(R.string.dialog_button_ok),
                            dialogListener);
                }

                // there is at least one extra the office allows this driver to add
                // The adapter holds the extras list itself, so clear() would empty it too.
                ArrayList kept = new ArrayList(extras);
                extrasAdapter.clear();
                extrasAdapter.addAll(kept);
                extrasAdapter.notifyDataSetChanged();
                if (spinnerAdapter == null) {
                    // Editing was not allowed when the dialog opened: the add row is set up now.
                    setIndicator(R.id.extrasAddNewContainer, true);
                    Spinner spinner = (Spinner) findViewById(R.id.extrasSpinner);
                    spinnerAdapter = new ExtrasSpinnerAdapter(this, this, R.id.extrasSpinnerTextView, new ArrayList());
                    spinnerAdapter.setDropDownViewResource(R.layout.spinner_list_entry);
                    spinner.setAdapter(spinnerAdapter);
                    spinner.setOnItemSelectedListener(new ExtrasSpinnerSelectionListener(this));
                }
                // The spinner's content is replaced by the office's current extras.
                spinnerAdapter.clear();
                spinnerAdapter.addAll(officeExtras);
                spinnerAdapter.notifyDataSetChanged();
                // Clearing the selection resets the price field, since the old selection may no
                // longer be in the new list.
                showSelectedExtra(null);
                // Marks the list as edited so onSaveInstanceState keeps it.
                extrasChanged = true;
            } else {
                AppLog.error("[EXTRAS ACTIVITY] Permission to edit extras removed");

                // Loss of permission reuses the all-removed message text but with its own dialog
                // listener.
                ExtrasPermissionRemovedDialogListener dialogListener = new ExtrasPermissionRemovedDialogListener(this);
                String officeName = event.getUpdatedOffice().getName();

                if (TextUtils.isEmpty(officeName))
                    officeName = "???";

                String message = String.format(
                        getString(R.string.extras_all_removed_fmt), officeName);

                createDialog(0,
                        getString(R.string.generic_dialog_attention_title),
                        message, getString(R.string.dialog_button_ok),
                        dialogListener);
            }
        } else {
            AppLog.warn("[EXTRAS ACTIVITY] driver possibly removed from the fleet");
            finish();
        }
    }

    /**
     * Loads the active booking's office settings for the current driver into officeSettings. A
     * null booking, no settings or any exception gives false, logs and calls finish(). finish()
     * does not stop the caller, so onCreate checks the result before building anything.
     */
    public boolean loadOfficeSettings() {
        boolean ok = false;

        if (booking != null) {
            try {
                String officePk = booking.getOfficePk();

                OfficeSettingsDao officeSettingsDao = OfficeSettingsDao
                        .getInstance(WebnetApplication.getInstance());
                DriverStateManager driverStateManager = DriverStateManager
                        .getInstance(WebnetApplication.getInstance());
                // A null record from find throws on getSettings(), and the catch below turns that
                // into a failure.
                officeSettings = officeSettingsDao.find(
                        driverStateManager.getDriverId(), officePk).getSettings();
                if(officeSettings != null)
                	ok = true;

            } catch (Exception e) {
                AppLog.error(
                        "[EXTRAS ACTIVITY] Error in reading office settings, e=",
                        e);
                officeSettings = null;
            }
        }

        if (!ok) {
            AppLog.error("[EXTRAS ACTIVITY] should have access to the office settings");
            finish();
        }

        return ok;
    }

    /**
     * Registered in onCreate and onResume with the argument 1, and removed in onPause.
     */
    private BookingListener bookingEventListener = new ExtrasBookingListener(
            this);

    // Booking State Listener
    private BookingUpdateListener bookingStateListener = new ExtrasBookingUpdateListener(
            this);

	/* pkg */void showSelectedExtra(final ExtraData item) {
        // Switches the price area to match the selected extra. Null disables and hides the edit
        // field and shows the read-only view. An editable price goes into the visible edit field;
        // a fixed price goes into the read-only view. The price is formatted with the default
        // locale and the booking's currency code.
        selectedExtra = item;

        if (selectedExtra == null) {
            AppLog.debug("[EXTRAS ACTIVITY] no item selected");

            valueEdit.setText("");
            valueEdit.setEnabled(false);
            valueEdit.setVisibility(View.GONE);

            // The read-only view keeps whatever text it showed last; only its visibility changes
            // here.
            valueView.setVisibility(View.VISIBLE);
        } else {
            AppLog.debug("[EXTRAS ACTIVITY] currently selected extra: "
                    + selectedExtra.getName());

            String text = FormatUtils.formatPrice(Locale.getDefault(),
                    selectedExtra.getPrice(), booking.getCurrencyCode());

            if (selectedExtra.isPriceEditable()) {
                valueEdit.setText(text);
                valueEdit.setEnabled(true);

                valueEdit.setVisibility(View.VISIBLE);
                valueView.setVisibility(View.GONE);
            } else {
                valueView.setText(text);
                valueEdit.setEnabled(false);

                valueEdit.setVisibility(View.GONE);
                valueView.setVisibility(View.VISIBLE);
            }
        }
    }

    /* pkg */int countExtrasNamed(final String value) {
        // Counts extras whose name equals value exactly and case-sensitively; with names Luggage,
        // Luggage and Pet, "Luggage" gives 2, and a null list gives 0.
        int match = 0;

        if (extras != null) {
            for (Object o : extras) {
                // Each element is cast to ExtraData, so an element of another type throws
                // ClassCastException.
                ExtraData e = (ExtraData) o;

                if (e.getName().equals(value)) {
                    match++;
                }
            }
        }

        return match;
    }
}
