/*
 * Shows a detail fragment chosen by the integer "type" intent extra. Type 1 shows push log details
 * built from the "message" parcelable, and type 2 shows event details built from "event". Any
 * other type, or no extras at all, shows an error toast and closes.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.fragment.EventDetailsFragment;
import com.dorsavia.android.driver.fragment.PushLogDetailsFragment;
import com.cylavik.toast.ToastTools;

public class DetailViewerActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_viewer_activity);

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			
			// A missing "type" key reads as 0, which falls to the default branch.
			switch(extras.getInt("type")){
			case 1:
				PushLogDetailsFragment pushLogFragment = new PushLogDetailsFragment();
				
				Bundle pushLogExtras = new Bundle();
				// The parcelable is passed through unchanged into the fragment's own arguments
				// under the same key.
				pushLogExtras.putParcelable("message", extras.getParcelable("message"));
				pushLogFragment.setArguments(pushLogExtras);
				
				showFragment(pushLogFragment, false);
				break;
			case 2:
				EventDetailsFragment eventFragment = new EventDetailsFragment();
				
				Bundle eventExtras = new Bundle();
				eventExtras.putParcelable("event", extras.getParcelable("event"));
				eventFragment.setArguments(eventExtras);
				
				showFragment(eventFragment, false);
				break;
			default:
				ToastTools.showError("Details Viewer: unknow data type");
				finish();
			}
		}else{
			ToastTools.showError("Unknown type");
			finish();
		}
		
	}
}
