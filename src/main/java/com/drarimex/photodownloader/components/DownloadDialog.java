/*
 * A text preference for a folder name whose OK button cleans the entered text before it is saved.
 * Listed characters become dashes and backslashes become slashes. If a listed character was found,
 * the corrected text stays in the dialog for review; otherwise the value is saved and the dialog
 * closes.
 */
package com.drarimex.photodownloader.components;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class DownloadDialog extends EditTextPreference {

	public DownloadDialog(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void showDialog(Bundle state) {
		super.showDialog(state);
		
		// The positive button's default listener is replaced after super.showDialog has built the
		// dialog, so the text is checked before the preference saves it.
		final Button b = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	boolean illegalCharFound = false;
		            	// characters not allowed in the folder name; backslashes become slashes
		            	final String chars = "|?*<\":>+[]'";
		            	String newText = getEditText().getText().toString().trim();
		            	StringBuilder sb = new StringBuilder(newText);
		            	// Makes one pass over the text for each listed character; for example,
		            	// a\b:c becomes a/b-c and sets the flag.
		            	for (int i=0; i < chars.length(); i++){
		            		for (int j=0; j < sb.length(); j++){
		            			if (sb.charAt(j) == chars.charAt(i)){
		            				sb.setCharAt(j, '-');
		            				illegalCharFound = true;
		            			} else if (sb.charAt(j) == '\\')
		            				sb.setCharAt(j, '/');
		            				
		            		}
		            	}
		            	getEditText().setText(sb.toString());
		            	if (illegalCharFound)
		            		Toast.makeText(getContext(), "Some illegal characters have been replaced.", Toast.LENGTH_LONG).show();
		            	else{
		            		// Runs the preference's own positive handler, which stores the text,
		            		// then dismisses the dialog by hand because the default close was
		            		// bypassed.
		            		DownloadDialog.this.onClick(getDialog(), AlertDialog.BUTTON_POSITIVE);
		            		getDialog().dismiss();
		            	}
		            }
		        });
	}
	
	

}
