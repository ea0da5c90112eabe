package com.dravaRen.GPSLogbooksBeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

public class FeedbackActivity extends Activity {
	private boolean isAtLogin;  // Is user at login pages or main tabs?
	private boolean isViewing; // Is user in a view? (viewing is genID)
	private String lat;
	private String lng;
	private String userName;
	private String viewingID; 	// genID
	/**
	 * Indexes loginPages when isAtLogin is true, otherwise mainTabs, so it must be 0-4 or 0-3
	 * respectively or the lookup when sending throws.
	 */
	private int viewingPage = 0; // index into loginPages or mainTabs
	
	// Tab names for labeling pages user was seeing
	private String[] feedbackTypes = {"Feedback", "Bug", "Feature Request"}; // Must match values 0-2 respectively
	private String[] mainTabs = {"MapPage", "MessagePage", "SettingsPage", "InfoPage"}; // Must match values 0-3 respectively
	private String[] loginPages = {"WelcomePage", "SigninPage", "SignupPage", "WelcomePrivacyPage", "LiveFlierPage"}; // Must match values 0-4 respectively
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.feedbackmain);
		
		// Get bundle and store what we need to send
		Bundle extras = getIntent().getExtras();
		
		// Assumes the launching intent carries extras. Missing booleans read as false and a
		// missing page reads as 0. Missing strings are null: Lat, Lng and ViewingID end up in the
		// request as the text "null", and a missing Username stops the send.
		this.isAtLogin = extras.getBoolean("AtLogin");
		this.isViewing = extras.getBoolean("Viewing");
		this.lat = extras.getString("Lat");
		this.lng = extras.getString("Lng");
		this.userName = extras.getString("Username");
		this.viewingID = extras.getString("ViewingID");
		this.viewingPage = extras.getInt("ViewingPage");
		
		final RadioGroup rButtons = (RadioGroup) findViewById(R.id.typeRadio);
		// Pre-selecting Feedback keeps the switch below matching one of its three cases.
		rButtons.check(R.id.feedCheck);
		
		final EditText feedbackText = (EditText) findViewById(R.id.feedbackText);
		final Button sendButton = (Button) findViewById(R.id.feedbackSendButton);
		final Button returnMainButton = (Button) findViewById(R.id.mainReturnButton);
		final EditText emailText = (EditText) findViewById(R.id.emailText);
		
		returnMainButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
		    	finish();
		    }
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
				// Only an exactly empty field is rejected; whitespace-only text is sent.
				if (feedbackText.getText().toString().contentEquals("")) {
					showAlert(v.getContext(), "Error","Feedback text cannot be empty");
				} else {
					
					String XMLReq;
					
					// Stays 0 ("Feedback") if no known radio button is checked.
					int id = 0;
					
					switch (rButtons.getCheckedRadioButtonId()) {
						case R.id.feedCheck:
							id = 0;
							break;
						case R.id.bugCheck:
							id = 1;
							break;
						case R.id.featCheck:
							id = 2;
							break;
					}
					
					try {
						// Only the user name, message and email are entity-encoded; every other
						// value is inserted into the XML as it is.
						XMLReq = "<UserFeedback><Username>" + TextUtils.htmlEncode(userName) + "</Username>" +
								"<GPSTime>" + commonUtils.getLocalTime() + "</GPSTime>" +
								"<GMTTime>" + commonUtils.getGMTTime() + "</GMTTime>" +
								"<Lat>" + lat + "</Lat>" +
								"<Lng>" + lng + "</Lng>" +
								"<Type>" + feedbackTypes[id] + "</Type>" +
								"<Message>" + TextUtils.htmlEncode(feedbackText.getText().toString()) + "(Email address: " + TextUtils.htmlEncode(emailText.getText().toString()) + ")" + "</Message>" +
								"<AtPage>" + (isAtLogin ? loginPages[viewingPage] : mainTabs[viewingPage]) + "</AtPage>" +
								"<Viewing>" + (isViewing ? "yes" : "no") + "</Viewing>" +
								"<ViewingID>" + (isViewing ? viewingID : "") + "</ViewingID>" +
								"<PhoneOEM>" + Build.MODEL + "</PhoneOEM>" +
								"<PhonePlatform>Android</PhonePlatform>" + 
								"<Version>" + v.getContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "</Version>" +
								"</UserFeedback>";
					} catch (PackageManager.NameNotFoundException e) {
						// Same request as above except the version, so any field added there must
						// be added here too.
						XMLReq = "<UserFeedback><Username>" + TextUtils.htmlEncode(userName) + "</Username>" +
								"<GPSTime>" + commonUtils.getLocalTime() + "</GPSTime>" +
								"<GMTTime>" + commonUtils.getGMTTime() + "</GMTTime>" +
								"<Lat>" + lat + "</Lat>" +
								"<Lng>" + lng + "</Lng>" +
								"<Type>" + feedbackTypes[id] + "</Type>" +
								"<Message>" + TextUtils.htmlEncode(feedbackText.getText().toString()) + "(Email address: " + TextUtils.htmlEncode(emailText.getText().toString()) + ")" + "</Message>" +
								"<AtPage>" + (isAtLogin ? loginPages[viewingPage] : mainTabs[viewingPage]) + "</AtPage>" +
								"<Viewing>" + (isViewing ? "yes" : "no") + "</Viewing>" +
								"<ViewingID>" + (isViewing ? viewingID : "") + "</ViewingID>" +
								"<PhoneOEM>" + Build.MODEL + "</PhoneOEM>" +
								"<PhonePlatform>Android</PhonePlatform>" + 
								"<Version>Unknown</Version>" +
								"</UserFeedback>";
						e.printStackTrace();
					}
					
					// The thank-you page appears only when the reply is not "ERROR"; otherwise the
					// form stays as it is with no message. The request runs off the UI thread.
					final String request = XMLReq;
					new Thread() {
						public void run() {
							if (!web.doGenericXMLRequest(request, configuration.sURL).contentEquals("ERROR"))
								runOnUiThread(new Runnable() {
									public void run() {
										showFeedbackSuccess();
									}
								});
						}
					}.start();
				}
			}
		});
	}
	
	private void showFeedbackSuccess() {
		// Swapping the layout drops the form's views, so this button is looked up again from the
		// new layout.
		setContentView(R.layout.feedbackthank);
		final Button homeReturnButton = (Button) findViewById(R.id.feedbackReturnButton);
		
		homeReturnButton.setOnClickListener(new View.OnClickListener() {
			@Override
		    public void onClick(View v) {
		    	finish();
		    }
		});
	}
	
	private void showAlert(Context ctx, String title, String message) {
		// Show alert with an OK button that just closes it
        AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
        
        alertbox.setTitle(title); // set proper title, of course
        alertbox.setMessage(message);
        // The handler is empty because a dialog button dismisses the dialog by itself.
        alertbox.setNegativeButton("OK",new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int whichButton) {
        	}
        });
        alertbox.show();
	}
}
