/*
 * Static helpers for the main activity. They build the request parameters for tagged photos,
 * connect the login fragment's permissions and callbacks to MainActivity, show the feedback, FAQ
 * and About dialogs, and return an open session. No state is kept here, and each method acts only
 * on the context or activity passed in. The login setup stores a user callback on the fragment, so
 * user info reaches activity.userInfo and refreshes its UI only after setupLoginFragment has run.
 */
package com.drarimex.photodownloader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.UserSettingsFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class Utility {
	
	/**
	 * Asks for each photo's id, picture and source fields, with the limit passed through as an
	 * int; for example, a limit of 25 gives fields=id,picture,source and limit=25.
	 */
	public static Bundle getTaggedPhotosBundle(int limit){
		Bundle params = new Bundle();
		params.putString("fields", "id,picture,source");
		params.putInt("limit", limit);
		return params;
	}
	
	public static void setupLoginFragment(final MainActivity activity, UserSettingsFragment loginFragment) {
		// Read permissions requested at login; the two photo permissions cover the user's own
		// pictures and their friends' pictures.
		String[] permissions = {"user_photos", "friends_photos", "user_groups", "user_likes", "read_stream"};
		loginFragment.setReadPermissions(permissions);
		loginFragment.setOnErrorListener(new LoginButton.OnErrorListener() {
			@Override
			public void onError(FacebookException error) {
				// The error message may be null, so a fixed text is shown instead; no toast is
				// shown when the activity is null.
				if (activity != null)
					activity.showText(error.getMessage() != null ? error.getMessage() : "Unknown Facebook error", Toast.LENGTH_LONG);
			}
		});
		loginFragment.setSessionStatusCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.d("LoginUsingLoginFragmentActivity", String.format("New session state: %s", state.toString()));
			}
		});
		// Set directly on the fragment's public field: each user that is fetched replaces
		// activity.userInfo, and then updateUI runs so the screen reads the new user.
		loginFragment.mUserCallback = new UserSettingsFragment.UserInfoCallback() {
			@Override
			public void getUserInfo(GraphUser user) {
				activity.userInfo = user;
				activity.updateUI();
			}
		};
	}
	
	public static void openFeedbackDialog(final Context context){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Send feedback");
		builder.setMessage("Describe IN DETAIL what is not working");
		builder.setNegativeButton("Cancel", null);
		// The null listener is replaced after show(), because the default handler would close the
		// dialog on any click and skip the length check.
		builder.setPositiveButton("Send", null);
		
		final EditText input = new EditText(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		                        LinearLayout.LayoutParams.MATCH_PARENT,
		                        LinearLayout.LayoutParams.MATCH_PARENT);
		input.setLayoutParams(lp);
		builder.setView(input);
		
		final AlertDialog dialog = builder.create();
		dialog.show();
		// getButton returns the button only once the dialog is shown, which is why the listener is
		// attached after show().
		Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		                //Dismiss once everything is OK.
		            	if (input.getText().toString().length() >= 20){
			            	// Text of 20 or more characters is sent; for example, 19 characters
			            	// shows the toast and keeps the dialog open for editing.
			            	String version = "";
			            	try {
								// If the lookup fails, version stays empty and the subject carries
								// only the app name.
								version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
							} catch (PackageManager.NameNotFoundException e) {
								//won't happen
							}
			            	// Device maker, model and product are added after two blank lines, so
			            	// each report carries the hardware.
			            	String info = "\n\n"+Build.MANUFACTURER + " - "+Build.MODEL+ " - "+Build.PRODUCT;
			
			        		Intent emailIntent = new Intent(Intent.ACTION_SEND);
			        		emailIntent.setType("plain/text");
			        		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
			        		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "PhotoDownloader " + version);
			        		emailIntent.putExtra(Intent.EXTRA_TEXT, input.getText().toString() + info);
			        		// A chooser lets the user pick a mail app, and the dialog closes only
			        		// after the intent has been launched.
			        		context.startActivity(Intent.createChooser(emailIntent, "Send email"));
		            		dialog.dismiss();
		            	} else
		            		Toast.makeText(context.getApplicationContext(), "You must write at least 20 characters", Toast.LENGTH_SHORT).show();
		            }
		        });
	}
	
	public static void openFAQDialog(final Context context){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
       	builder.setTitle("FAQ");
       	builder.setPositiveButton("Close", null);
       	
       	try {
			// Reads the faqs asset line by line. readLine drops the line breaks, so any layout has
			// to come from the HTML markup that Html.fromHtml renders.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("faqs")));
			StringBuilder sb= new StringBuilder();
			String line;
			try {
				while((line = reader.readLine()) != null)
					sb.append(line);
			} finally {
				// Closing in finally releases the asset even when a read fails.
				reader.close();
			}
			builder.setMessage(Html.fromHtml(sb.toString()));
		} catch (IOException e) {
			// If the read fails, the dialog still appears with its title and Close button but no
			// message.
			e.printStackTrace();
		}
       	builder.show();
	}
	
	public static void openAboutDialog(final Context context){
		String version = "";
    	try {
			// For that one package id, the version shown is prefixed with PLUS.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (context.getPackageName().equals("com.drarimex.photodownloaderplus"))
				version = "PLUS " + version;
		} catch (PackageManager.NameNotFoundException e) {
			//won't happen
		}
	
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("About");
		// about_info is a format pattern; the version fills its placeholder before the HTML is
		// rendered.
		builder.setMessage(Html.fromHtml(String.format(context.getString(R.string.about_info), version)));
	
		builder.setPositiveButton("Close", null);
	
		// The message view exists only after show(), so centering and text size are applied
		// afterwards.
		AlertDialog dialog = builder.show();     
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		messageText.setTextSize(15.8f);
	}
	
	/**
	 * Returns an open session or null. With no connection it returns null without a message;
	 * otherwise it tries to reopen the active session and shows invalid_session if no open session
	 * results.
	 */
	public static Session getSession(MainActivity ctx){
		if (ctx.checkConnection()){
			Session s = Session.getActiveSession();
			
			if (s == null || (s != null && !s.isOpened())){
				// Passing false for allowLoginUI reopens the session only from cached state and
				// never prompts the user to log in.
				Session.openActiveSession(ctx, false, null);
				s = Session.getActiveSession();
			}
			
			if (s != null && s.isOpened())
				return s;
			else{
				Toast.makeText(ctx, R.string.invalid_session, Toast.LENGTH_SHORT).show();
				return null;
			}
		}
		
		return null;
	}

}
