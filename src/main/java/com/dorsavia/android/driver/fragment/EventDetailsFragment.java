/*
 * Shows one logged event, its time and message, and lets the user copy it to the clipboard or send
 * it through any app that accepts plain text. The event arrives as the "event" parcelable
 * argument. It is read in onCreate so it is set before setupViews fills the views. buildEventText
 * and formatTimestamp produce the text used both on screen and by the two buttons.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import java.util.Date;

public final class EventDetailsFragment extends BaseFragment implements  View.OnClickListener  {

    protected EventData event;
	

    @Override
    /**
     * {@inheritDoc}
     */
    protected int getLayoutResId() {
        return R.layout.event_log_details_fragment;
    }

    
    @Override
    /**
     * {@inheritDoc}
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Needs arguments holding an "event" parcelable; if the fragment has no arguments,
    	// getArguments returns null and this line fails.
    	event = getArguments().getParcelable("event");
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected void setupViews(View layout) {
    	((TextView)layout.findViewById(R.id.date)).setText(formatTimestamp(event.getDate().getTime()));
    	((TextView)layout.findViewById(R.id.event)).setText(event.getMessage());

        int[] toLink = new int[] {
                R.id.button_copy,
                R.id.button_mail,
        };
        for (int id : toLink) {
            layout.findViewById(id).setOnClickListener(this);
        }
    }
    
    /**
     * Returns the details of this event as text.
     * 
     * @return event text
     */
    protected String buildEventText() {
		// The text is a header with the time it was built, an empty line, the event's time line
		// and then the message.
		StringBuilder sb = new StringBuilder();
		
		sb.append("Created at ");
		sb.append(formatTimestamp(new Date().getTime()));
		sb.append("\n");

		sb.append("\n");
		sb.append(formatTimestamp(event.getDate().getTime()));
		sb.append("\n");
		sb.append(event.getMessage());
		
		return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
	        case R.id.button_copy:
		    {
		        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		        // The text is rebuilt on each press, so its "Created at" time is the moment of
		        // copying.
		        clipboard.setText(buildEventText());

				ToastTools.showOk(R.string.debug_data_copied_to_clipboard);
		    }
	        break;
	        
	        case R.id.button_mail:
	        {
	        	String text = buildEventText();
		    	
	        	Intent sendIntent = new Intent(Intent.ACTION_SEND);
	    		sendIntent.setType("text/plain");
	    		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
	    		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		
	    		try {
	    			// Any exception from starting the chooser, not only a missing mail app, shows
	    			// the same error toast.
	    			startActivity(Intent.createChooser(sendIntent, getString(R.string.appinfo_mail_chooser_title)));
	    		} catch (Exception e) {
	    			ToastTools.showError(R.string.appinfo_mail_failed_to_launch_mail_app);
	    		}
	        }
	        break;
        }
    }

    
	protected String formatTimestamp(Long timestamp) {
		StringBuilder sb = new StringBuilder(FormatUtils.formatDate(timestamp, "yyyy-MM-dd HH:mm:ss"));
		sb.append(" (");

		// The absolute difference makes a future timestamp also read as "ago". Seconds use integer
		// division, so 59999 ms shows "59s".
		Long delta = Math.abs(timestamp - System.currentTimeMillis());
		// Under one minute the raw seconds are shown, for example 45000 ms gives "45s ago". From
		// 60000 ms on, the text comes from formatRelative with its first character dropped.
		if (delta >= 60000) {
			String str = FormatUtils.formatRelative(timestamp);
			sb.append(str.substring(1));
		} else {
			sb.append(delta / 1000);
			sb.append("s");
		}
		sb.append(" ago)");

		return sb.toString();
	}
    
}
