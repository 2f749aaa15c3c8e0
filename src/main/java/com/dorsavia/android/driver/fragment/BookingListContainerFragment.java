/*
 * Shows one of three booking-history pages (incoming, cancelled and completed) chosen by three tab
 * buttons. setupViews looks up the pages, starts on incoming and wires the buttons to onClick,
 * which maps each button id to a list id for showTab. showTab sets page visibility and the
 * visibility of the matching child list fragment, then remembers the chosen list id so a repeated
 * choice does nothing.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;

import logging.AppLog;

/**
 * Handles layout and button tab events for the booking history list
 *
 */
public class BookingListContainerFragment extends BaseFragment implements View.OnClickListener {

    View incomingPage;
    View cancelledPage;
    View completedPage;

    /**
     * Holds the list id last passed to showTab, not a button id. It starts at 0, which no
     * generated resource id equals, so the first showTab call always does its work.
     */
    protected int currentTab = 0;


    @Override
    protected int getLayoutResId() {
        return R.layout.booking_list_container_fragment;
    }

    @Override
    protected void setupViews(View root) {
        incomingPage = root.findViewById(R.id.page_active_incoming);
        incomingPage.setVisibility(View.VISIBLE);    // visible on start

        cancelledPage = root.findViewById(R.id.page_active_cancelled);
        // Non-initial pages start INVISIBLE, but the first showTab call switches them to GONE.
        cancelledPage.setVisibility(View.INVISIBLE);

        completedPage = root.findViewById(R.id.page_active_completed);
        completedPage.setVisibility(View.INVISIBLE);

        // populate the data
        showTab(R.id.booking_list_incoming);

        // Each of the three buttons must exist in the layout; otherwise findViewById returns null
        // and setOnClickListener throws.
        for (int buttonId : new int[] {R.id.button_incoming,
                R.id.button_cancelled,
                R.id.button_completed}) {
            View b = root.findViewById(buttonId);
            b.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_incoming: {
                showTab(R.id.booking_list_incoming);
                break;
            }
            case R.id.button_cancelled: {
                showTab(R.id.booking_list_cancelled);
                break;
            }
            case R.id.button_completed: {
                showTab(R.id.booking_list_completed);
                break;
            }
            default: {
                AppLog.warn("[BOOKING LIST CONTAINER FRAGMENT] no implementation to handle the id " + v.getId());
            }
        }
    }

    /**
     * Toggle displays dependant on list tab selected
     */
    protected void showTab(int id) {
        // don't do any work unless needed
        if (id == currentTab) {
            return;
        }

        if (id == R.id.booking_list_incoming) {
            incomingPage.setVisibility(View.VISIBLE);
        } else {
            incomingPage.setVisibility(View.GONE);
        }

        if (id == R.id.booking_list_cancelled) {
            cancelledPage.setVisibility(View.VISIBLE);
        } else {
            cancelledPage.setVisibility(View.GONE);
        }

        if (id == R.id.booking_list_completed) {
            completedPage.setVisibility(View.VISIBLE);
        } else {
            completedPage.setVisibility(View.GONE);
        }

        // The order of this array does not matter, because each fragment is made visible only when
        // its id equals the chosen id.
        for (int fi : new int[] {R.id.booking_list_incoming,
                R.id.booking_list_completed,
                R.id.booking_list_cancelled}) {
            // hide all other fragments than the one indicated
            BaseFragment f = (BaseFragment)getChildFragmentManager().findFragmentById(fi);
            // A missing child fragment is skipped, but a fragment that is found must already have
            // a view, because getView is dereferenced.
            if (f != null) {
                f.getView().setVisibility(fi == id ? View.VISIBLE : View.GONE);
            }
        }

        // Recorded last, so if anything above throws, the old id stays and a retry with the same
        // id does the work again.
        currentTab = id;
    }
}
