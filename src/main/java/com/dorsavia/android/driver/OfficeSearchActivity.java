package com.dorsavia.android.driver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Searching for offices by fleet name
 */
public final class OfficeSearchActivity extends BaseActivity implements View.OnClickListener {
    
    /** The voice request */
    static final int VOICE_RECOGNITION_REQUEST_CODE = 10000;
    
    /** The list of results */
    protected ArrayList results = new ArrayList();
    
    /** The adapter for the results */
    protected OfficeSearchAdapter adapter;
    
    /** Will be set to {@code true} if voice search is available on the device */
    protected Boolean voiceSearchAvailable = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.office_search_activity);
        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        // An empty list means no activity can handle speech recognition, so the voice button is
        // hidden.
        List activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        voiceSearchAvailable = activities.size() != 0;
        FormatUtils.setVisibility(this, R.id.button_voice_search, voiceSearchAvailable 
                ? View.VISIBLE : View.GONE);
        
        // the list data adapter and the layout
        ListView list = (ListView) findViewById(R.id.list);
        // The adapter must exist before updateEmptyState, which reads its count.
        adapter = new OfficeSearchAdapter(this, this, 0, results);
        list.setAdapter(adapter);
        // The list starts empty, so the placeholder is shown until results arrive.
        updateEmptyState();
        
        // setting up the listeners
        final int[] manualListen = {
            R.id.button_voice_search
        };
        for (int id : manualListen) {
            findViewById(id).setOnClickListener(this);
        }
        
        // the action event listener for the soft keyboard enter button
        TextView input = (EditText) findViewById(R.id.fleet_name);
        // Handles the enter key of the soft keyboard, which starts the search.
        TextView.OnEditorActionListener actionListener = 
                new FleetNameActionListener(this);
        input.setOnEditorActionListener(actionListener);
    }

    /**
     * Starts the search for the entered fleet name
     * @return {@code true} if the search was started
     */
    protected boolean startSearch() {

        // error checking: the input field must be valid
        EditText fleetName = (EditText) findViewById(R.id.fleet_name);
        // The text is not trimmed, so a single space counts as a name and starts a search.
        final String namePart = fleetName.getText().toString();
        
        // the name must be at least a single letter long
        if (namePart.length() > 0) {
           
            // removing the focus from the name input
            fleetName.clearFocus();
            
            // start the search
            FormatUtils.execute(new OfficeSearchTask(this, namePart));
            return true;
        }
        
        // not initiated
        return false;
    }

    /**
     * Handle the voice recognition result by appending the search text
     */
    @Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) { 
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE 
                && resultCode == RESULT_OK) { 
            // Only the first recognition result is used. It is appended with a space on each side,
            // e.g. "abc" plus "taxi" gives "abc taxi ".
            ArrayList thingsYouSaid = data.getStringArrayListExtra( 
                    RecognizerIntent.EXTRA_RESULTS); 
            if (thingsYouSaid.size() > 0) { 
                EditText edit = (EditText) findViewById(R.id.fleet_name);
                edit.setText(edit.getText().toString()+" "+thingsYouSaid.get(0)+" ");
                // Moves the cursor to the end so typing continues after the spoken text.
                edit.setSelection(edit.getText().toString().length());
            } 
        } 
    }

    /**
     * Handle the voice search button
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.button_voice_search:
                
                // Construct an intent with the RecognizerIntent.ACTION_RECOGNIZE_SPEECH
                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH); 
                
                // Set the recognition model
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                       "free_form");
                
                // If no recognizer can take the intent, the exception is swallowed and the button
                // does nothing.
                try {
                    // Start a speech recognition request
                    startActivityForResult(intent, 
                            VOICE_RECOGNITION_REQUEST_CODE);
                } catch (Exception e) { 
                    
                    // silently ignore
                }
                break;
        }
    }

    /**
     * Show the list or the empty placeholder
     */
    protected void updateEmptyState() {
        // Exactly one of the list and the empty placeholder is visible at a time.
        if (adapter.getCount() > 0) {
            setViewVisibility(R.id.list, View.VISIBLE);
            setViewVisibility(R.id.list_empty_container, View.GONE);
        } else {
            setViewVisibility(R.id.list, View.GONE);
            setViewVisibility(R.id.list_empty_container, View.VISIBLE);
        }
    }
}
