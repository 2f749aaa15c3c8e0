/*
 * Edits one block of text and returns it to the caller as the "body" result extra. The starting
 * text comes from the "body" intent extra. When a recognizer is installed, voice input can append
 * spoken words. Cancel and back ask for confirmation only when hasUnsavedChanges reports edits.
 */
package com.dorsavia.android.driver;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;

import java.util.ArrayList;

public final class EditorActivity extends BaseActivity implements OnClickListener {
	
	protected Boolean voiceSearchAvailable = false;
	/**
	 * Starting text from the caller; null when none was passed, in which case any non-empty text
	 * counts as a change.
	 */
	protected String originalBody = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.editor_activity);
	
		EditText text = (EditText)findViewById(R.id.editor);

		Bundle extras = getIntent().getExtras();
		if(extras != null){
			originalBody = extras.getString("body");
			if(originalBody != null){
				text.setText(originalBody);
				// Places the cursor at the end of the loaded text.
				text.setSelection(originalBody.length());
			}
		}
		
		// The voice button is shown only if at least one installed activity handles speech
		// recognition.
		voiceSearchAvailable = getPackageManager().queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH),0).size()!=0;

		setIndicator(R.id.button_voice_search,voiceSearchAvailable);
		final int ids[] = {R.id.button_ok,R.id.button_cancel,R.id.button_voice_search};
		for(int id : ids){
			findViewById(id).setOnClickListener(this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
			// Request code used by the voice button in onClick.
			case 10000:

				if (resultCode == RESULT_OK) {
					ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					
					if (textMatchList.size() > 0){
						EditText text = (EditText)findViewById(R.id.editor);
						// The best match is appended with a space on each side; "see you" plus "at
						// five" gives "see you at five ".
						String new_text = text.getText().toString() + " " + textMatchList.get(0) + " ";
						text.setText(new_text);
						text.setSelection(new_text.length());
					}
					
				}
				
				break;
		}
		
	}
	
	@Override
	public void onClick(View view){
		switch(view.getId()){
			case R.id.button_ok:
				// Whitespace is trimmed before returning, so a body of only spaces returns a
				// cancel.
				String body = ((TextView)findViewById(R.id.editor)).getText().toString().trim();
				
				if(body.length() > 0){
					
					Bundle extras = new Bundle();
					extras.putString("body", body);
					setResult(RESULT_OK, (new Intent()).putExtras(extras));
				}else{
					setResult(RESULT_CANCELED);
				}
				finish();
				break;
			case R.id.button_cancel:
				if(!hasUnsavedChanges()){
					setResult(RESULT_CANCELED);
					finish();
				}else{
					showExitConfirmDialog();
				}
				break;
			case R.id.button_voice_search:
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	
				// If starting the recognizer throws, the exception is dropped and the editor stays
				// as it is.
				try {
					intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
					startActivityForResult(intent, 10000);
				} catch (Exception e) {
					
				}
				break;
		}
	}
	
	@Override
	public void onBackPressed() {
		if(!hasUnsavedChanges()){
			setResult(RESULT_CANCELED);
			finish();
			
			return;
		}
		
		showExitConfirmDialog();
	}
	
	/**
	 * Empty text is not counted as unsaved, even when the original text was cleared. Text equal to
	 * the original is not counted either; anything else is.
	 */
	protected Boolean hasUnsavedChanges(){
		String body = ((TextView)findViewById(R.id.editor)).getText().toString();

		if(body.length()==0){
			return false;
		}
		
		if(originalBody != null && body.equals(originalBody)){
			return false;
		}
		
		return true;
	}
	
	private void showExitConfirmDialog() {
		
		AlertDialog.Builder fDialog = new AlertDialog.Builder(this);
		fDialog.setIcon(android.R.drawable.ic_dialog_alert);
		fDialog.setCancelable(false);
		fDialog.setTitle(R.string.editor_exit_confirm_dialog_title);
		fDialog.setMessage(R.string.editor_exit_confirm_dialog_message);
		fDialog.setPositiveButton(R.string.editor_exit_confirm_dialog_button_ok, new ExitConfirmOkListener(this));
		fDialog.setNegativeButton(R.string.editor_exit_confirm_dialog_button_cancel,new ExitConfirmCancelListener(this));
		
		fDialog.create().show();
	}
}
