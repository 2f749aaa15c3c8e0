/*
 * Shows the stored driver accounts as a list and passes the user's choices to the host activity
 * through AccountAddListener. setupViews opens a cursor from DriverProfileData.loadAccounts, wraps
 * it in an AccountsAdapter and registers a login state listener. onResume then calls
 * reloadAccounts, which switches between the list and the empty panel. The fragment owns the
 * CursorHelper it holds: each replacement closes the previous one, and onDestroy unregisters the
 * listener and closes the last cursor.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.listener.AccountAddListener;
import com.dorsavia.android.driver.listener.LoginStateListener;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.settings.AppSettings;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

public class AccountListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	
	
	// UI Widgets
	private ListView listView;
	private View listContainer;
	private View emptyContainer;
	private Button registerButton;
	
	
	// Data
	private CursorHelper accountsCursor;
	/**
	 * Stays null when loadAccounts gives no cursor; reloadAccounts then does nothing, so the
	 * containers and the register button keep their current visibility.
	 */
	private AccountsAdapter accountsAdapter;
	
	/**
	 * Created once per fragment because the same instance must be passed to both
	 * addLoginStateListener and removeLoginStateListener.
	 */
	private LoginStateListener accountsListener =new AccountListLoginStateListener(this);


	
	/**************************************************************************
	 * Fragment
	 */

	@Override
    protected int getLayoutResId() {
	    return R.layout.account_list_fragment;
    }
	
	@Override
    protected void setupViews(View contentView) {
		listView = (ListView) contentView.findViewById(R.id.list);
		// A recreated view gets a new cursor, so the one held from before is closed.
		if (null != accountsCursor) {
			accountsCursor.close();
		}
		// The returned helper is owned here until reloadAccounts replaces it or onDestroy closes
		// it.
		accountsCursor = DriverProfileData.loadAccounts();
		if (null != accountsCursor) {
			if (null != accountsCursor.getCursor()) {
				accountsAdapter = new AccountsAdapter(this, getActivity(), accountsCursor.getCursor(), 0);
			}
			listView.setAdapter(accountsAdapter);
		}
		listView.setOnItemClickListener(this);
		
		listContainer = contentView.findViewById(R.id.list_container);
		emptyContainer = contentView.findViewById(R.id.list_empty_container);
		
		registerButton = (Button) contentView.findViewById(R.id.button_register);
	    
		// Both buttons share onClick, which tells them apart by view id.
		int[] toLink = new int[] {
			R.id.button_sign_in, 
			R.id.button_register 
		};
        for (int id : toLink) {
        	contentView.findViewById(id).setOnClickListener(this);
        }
        
        // * Register state listener
        
        DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
        // When getInstance returns null, no listener is registered here, and onDestroy skips its
        // removal the same way.
        if (stateManager != null) {
        	stateManager.addLoginStateListener(accountsListener);
        }
	}
	
	
	
	/**
	 * The Fragment's Activity.
	 */
	protected AccountAddListener listener;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);

	    // The host activity must implement AccountAddListener, or this cast throws
	    // ClassCastException when the fragment attaches.
	    listener = (AccountAddListener) activity;
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // * Call reload accounts method
	    reloadAccounts(false);
    }
	
	@Override
    public void onDestroy() {
        DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
        if (stateManager != null) {
        	stateManager.removeLoginStateListener(accountsListener);
        }
        // The last cursor helper is closed here because this fragment owns it.
        if (null != accountsCursor) {
            accountsCursor.close();        	
        }
        super.onDestroy();
	}
	
	/**
	 * Set up or update adapter drawing every time state was refreshed
	 * @param reloadCursor reload cursor
	 */
	void reloadAccounts(boolean reloadCursor) {
		// Does nothing until setupViews has built an adapter, so calls that come before that, or
		// after a null cursor, are ignored.
		if (accountsAdapter != null) {
	        if (reloadCursor) {
				CursorHelper accountsCursorHelper = DriverProfileData.loadAccounts();
				if (null != accountsCursorHelper) {
					// The adapter moves to the new cursor before the old helper is closed, so the
					// list never reads from a closed cursor. If loading fails, the old cursor
					// stays in use.
					accountsAdapter.swapCursor(accountsCursorHelper.getCursor());
					accountsCursor.close();
					accountsCursor = accountsCursorHelper;
				}
	        }
	        
	        accountsAdapter.notifyDataSetChanged();
	        // The count picks the panel: with 3 accounts the list shows and the empty panel is
	        // gone, and with 0 it is the reverse.
	        if (accountsAdapter.getCount() > 0) {
	        	// * List not empty
	        	listContainer.setVisibility(View.VISIBLE);
		        emptyContainer.setVisibility(View.GONE);
	        } else {
	        	// * List is empty
	        	listContainer.setVisibility(View.GONE);
		        emptyContainer.setVisibility(View.VISIBLE);
	        }
	        
	        // The register button appears only in demo mode.
	        if (AppSettings.isDemoMode()) {
	        	registerButton.setVisibility(View.VISIBLE);
	        } else {
	        	registerButton.setVisibility(View.GONE);
	        }
		}
	}	
	
	/**************************************************************************
	 * Action Callbacks
	 */
	
	@Override
    public void onClick(View v) {
	    switch (v.getId()) {
	        case R.id.button_sign_in:
	        	listener.onSignIn();
	        	break;

	        case R.id.button_register:
	        {
	        	// * Open external registration page
	        	String externalRegistrationPageUrl = AppSettings.getRegistrationUrl();
	        	// A null or empty registration URL hands registration to the host activity instead
	        	// of a browser.
	        	if (TextUtils.isEmpty(externalRegistrationPageUrl)) {
	        		listener.onRegisterRequested();
	        	} else {
	        		// * Open url in external browser
	        		try {
		    	        Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalRegistrationPageUrl));
		    	        // This flag lets the browser activity be cleared from the task when the
		    	        // task is reset, so relaunching the app returns to the app rather than to
		    	        // the page.
		    	        browseIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		    	        startActivity(browseIntent);
	        		}catch (ActivityNotFoundException e) {
	        		    // Reached when no installed app can handle the view intent; the user sees
	        		    // an error toast, and the exception is logged and reported.
	        		    ToastTools.showError(R.string.accounts_account_register_failed_msg);

		        		AppLog.error("[ACCOUNT LIST FRAGMENT] " +
		        				"error in opening external registration page", e);
		        		FormatUtils.reportError(e, "error in opening external registration page");
	        		}
	        	}
	        }
	        
	        break;
	    }
    }

	@Override
    public void onItemClick(AdapterView adapter, View v, int position, long id) {
		// Rows react only while the state manager reports the driver as logged out; otherwise the
		// tap is ignored. id is the adapter's item id for the tapped row.
		if (DriverStateManager.getInstance(app).isLoggedOut()) {
			listener.onAccountSelected(id, true);
		}	
    }

}
