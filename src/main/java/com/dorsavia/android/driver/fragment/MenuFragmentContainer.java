/*
 * Hosts the driver menu and swaps its screens into one content container. setupViews shows the
 * MenuFragment with no animation and no back stack entry. Every later screen goes through
 * showFragment, which animates the swap and adds it to the back stack, so Back returns to the
 * previous screen. Each screen is given this container as its target fragment.
 */
package com.dorsavia.android.driver.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.OfficeMenuActivity;
import com.dorsavia.android.driver.listener.MenuActionListener;
import com.dorsavia.android.driver.core.BaseFragment;
import com.cylavik.toast.ActivityLauncher;

public class MenuFragmentContainer extends BaseFragment implements
        MenuActionListener {

    @Override
    protected int getLayoutResId() {
        return R.layout.menu_fragment_container;
    }

    @Override
    protected void setupViews(View view) {
        replaceFragment(new MenuFragment(), false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    protected void replaceFragment(Fragment fragment, boolean animate) {
        fragment.setTargetFragment(this, 0);
        // The transaction runs on the activity's fragment manager, not a child manager, and
        // replaces whatever fragment holds the content container under the tag
        // "menu_content_fragment".
        FragmentTransaction fragmentTransaction =
                getActivity().getSupportFragmentManager().beginTransaction();
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.menu_enter, R.anim.menu_exit,
                    R.anim.menu_pop_enter, R.anim.menu_pop_exit);
        }
        fragmentTransaction.replace(R.id.menu_fragment_content_container, fragment,
                "menu_content_fragment");
        if (animate) {
            fragmentTransaction.addToBackStack(null);
        }
        fragmentTransaction.commit();
    }

    @Override
    public void openMessages() {
        showFragment(new MessageThreadListFragment());
    }

    @Override
    public void openMessageThread(String context) {
        MessageThreadDetailsFragment fragment = new MessageThreadDetailsFragment();
        fragment.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        // The thread context string is passed to the details screen under the key "context".
        bundle.putString("context", context);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

    @Override
    public void openOffices() {
        // Offices open a separate activity instead of a menu screen, so nothing is added to this
        // container's back stack.
        ActivityLauncher.startActivity(getActivity(), OfficeMenuActivity.class);
        parentActivity.overridePendingTransition(
                R.anim.activity_slide_in_up, R.anim.fade_out);
    }

    @Override
    public void openInfo() {
        showFragment(new AppInfoFragment());
    }

    @Override
    public void openProfile() {
        showFragment(new DriverProfileFragment());
    }

    @Override
    public void openEventLog() {
        showFragment(new EventLogListFragment());
    }

    @Override
    public void openPushLog() {
        showFragment(new PushLogListFragment());
    }

    @Override
    public void openVehicles() {
        showFragment(new VehicleListFragment());
    }

    @Override
    public void onVehicleSelected(Long pk) {
        VehicleDetailsFragment fragment = new VehicleDetailsFragment();
        fragment.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        // pk is unboxed here, so a null key throws NullPointerException.
        bundle.putLong("vehicle_id", pk);
        fragment.setArguments(bundle);
        showFragment(fragment);
    }

}
