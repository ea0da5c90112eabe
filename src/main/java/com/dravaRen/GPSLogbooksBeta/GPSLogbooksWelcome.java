/*
 * Acts as the app's entry screen by swapping one activity between five layouts: a welcome page, a
 * main menu, a live-user list, a sign-in form and a registration form. Each setup method replaces
 * the content view, wires its buttons and records a page number in atView, which the feedback menu
 * forwards. The welcome page is skipped when the saved SkipWelcome setting is true. Lookups,
 * sign-ins and account creation go through oConfig.retrievePhoneID with the cached version string,
 * and a true result starts GPSLogbooks with IsAnonymous and IsViewing extras that select its mode.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class GPSLogbooksWelcome extends Activity {

	public static final int FEEDBACK_MENU_ITEM = 0;
	public static final int feedbackMenu = 2;
	/**
	 * Package version name, set each time the main menu is built and passed to every
	 * retrievePhoneID call; the other screens are only reached from the main menu's buttons, so it
	 * is set before they read it.
	 */
	static String version;
	private configuration oConfig;
	/**
	 * Current page sent with feedback: 0 main menu, 1 sign-in, 2 registration, 3 welcome, 4 live
	 * list.
	 */
	private int atView;
	/**
	 * Name picked from the live list; it stays null until a row is tapped.
	 */
	private String userName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Built before either page is shown, so both can read and save settings in the private
		// GPSLogbooks_Prefs store through it.
		oConfig = new configuration(getSharedPreferences("GPSLogbooks_Prefs",Context.MODE_PRIVATE));
		if (oConfig.getBooleanSetting("SkipWelcome")) {
			setupMainFrame();
		}
		else {
			setupWelcomeFrame();
		}
	}

	private void setupWelcomeFrame() {
		atView = 3;
		setContentView(R.layout.welcome);
		Button contButton = (Button)findViewById(R.id.contButton);
		final CheckBox showBox = (CheckBox)findViewById(R.id.showBox);
		contButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Stores the checkbox under SkipWelcome, so a ticked box makes onCreate go
				// straight to the main menu on later launches.
				oConfig.saveSetting("SkipWelcome", showBox.isChecked());
				setupMainFrame();
			}
		});
	}

	private void setupMainFrame() {
		atView=0;
		setContentView(R.layout.loginscreen);
		Toast.makeText(getApplicationContext(), "Press MENU to submit feedback", Toast.LENGTH_SHORT).show();
		try {
			version = this.getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		}
		catch (Exception e) {
			// A failed package lookup leaves this placeholder, so later calls still get a non-null
			// version.
			version = "Not found";
		}
		// Runs after version is set because the anonymous lookup passes it along; its result is
		// ignored.
		setupAnonymousUser();
		Button viewLive = (Button)findViewById(R.id.viewLiveButton);
		viewLive.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setupLiveView();
			}
		});
		Button viewSpecified = (Button)findViewById(R.id.startViewButton);
		final EditText callsign = (EditText)findViewById(R.id.callsignInput);
		viewSpecified.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Opens GPSLogbooks in viewing mode only when the lookup of the typed callsign
				// succeeds; a false result shows nothing here.
				if (oConfig.retrievePhoneID(callsign.getText().toString(),"","",version,true,false,false)) {
					Intent i = new Intent(v.getContext(), GPSLogbooks.class);
					i.putExtra("IsAnonymous", false);
					i.putExtra("IsViewing", true);
					v.getContext().startActivity(i);
				}
			}
		});
		final Button rButton = (Button)findViewById(R.id.recordButton);
		Button loginButton = (Button)findViewById(R.id.loginButton);
		// The label is set only after setupAnonymousUser has run.
		rButton.setText("As "+oConfig.userInfo.getAnonUser());
		// Records without any lookup: GPSLogbooks starts anonymous and not viewing.
		rButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(v.getContext(), GPSLogbooks.class);
				i.putExtra("IsAnonymous", true);
				i.putExtra("IsViewing", false);
				v.getContext().startActivity(i);
			}
		});
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setupLoginFrame();
			}
		});
	}

	private ProgressDialog m_ProgressDialog = null; 
	private UserAdapter m_adapter;
	private Runnable viewUsers; 
	private ArrayList<Users> m_users = null;

	/**
	 * Posted to the UI thread by getUsers. getUsers replaces m_users with a fresh list while the
	 * adapter still holds the list it was built with, so each fetched user is added into the
	 * adapter in order, keeping positions in both lists equal for the item click handler. The
	 * dialog is dismissed even when nothing was fetched.
	 */
	private Runnable returnRes = new Runnable() {

		public void run() {
			if(m_users != null && m_users.size() > 0){
				m_adapter.notifyDataSetChanged();
				for(int i=0;i<m_users.size();i++)
					m_adapter.add(m_users.get(i));
			}
			m_ProgressDialog.dismiss();
			m_adapter.notifyDataSetChanged();
		}
	};

	private void setupLiveView() {
		atView=4;
		setContentView(R.layout.spectatepage);
		Button returnButton = (Button)findViewById(R.id.returnFromLiveButton);
		Button viewButton = (Button)findViewById(R.id.viewLiveUserButton);
		final TextView liveUser = (TextView)findViewById(R.id.selectedLiveUser);
		viewButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				try {
					// A false result is reported as a connection problem, and any exception as a
					// missing selection.
					if (oConfig.retrievePhoneID(userName,"","",version,true,false,false)) {
						Intent i = new Intent(v.getContext(), GPSLogbooks.class);
						i.putExtra("IsAnonymous", false);
						i.putExtra("IsViewing", true);
						v.getContext().startActivity(i);
					}
					else {
						showAlert(v.getContext(), "Error", "Error retrieving user info. Please ensure you're connected to the internet");
					}
				}
				catch (Exception e) {
					showAlert(v.getContext(), "Error", "Error viewing user. Please ensure you have selected a user.");
				}
			}
		});
		returnButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setupMainFrame();
			}
		});
		ListView lv = (ListView)findViewById(R.id.selectList);
		m_users = new ArrayList<Users>();
		// The adapter keeps this first, empty list; returnRes fills it later.
		m_adapter = new UserAdapter(this, R.layout.row, m_users);
		lv.setAdapter(m_adapter);
		viewUsers = new Runnable(){
			public void run() {
				getUsers();
			}
		};
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes m_users, which matches the adapter's list because returnRes
				// copied the users across in the same order.
				userName = m_users.get(position).getUserName();
				liveUser.setText("Selected User: "+m_users.get(position).getUserName());
			}
		});
		// The fetch runs off the UI thread. returnRes is queued to the UI thread, which is still
		// inside this method, so m_ProgressDialog is assigned before returnRes can dismiss it.
		Thread thread =  new Thread(null, viewUsers, "MagentoBackground");
		thread.start();
		m_ProgressDialog = ProgressDialog.show(GPSLogbooksWelcome.this,    
				"Please wait...", "Retrieving data...", true);
	}

	private void setupLoginFrame() {
		atView = 1;
		setContentView(R.layout.signinscreen);
		// Saved credentials prefill the form: index 0 is the name and index 1 the password.
		final String[] creds = oConfig.getSavedCredentials();
		Button createButton = (Button)findViewById(R.id.doCreateButton);
		Button loginButton = (Button)findViewById(R.id.doLoginButton);
		final EditText loginUsername = (EditText)findViewById(R.id.loginUsername);
		final EditText loginPassword = (EditText)findViewById(R.id.loginPassword);
		loginPassword.setTransformationMethod(new PasswordTransformationMethod());
		loginUsername.setText(creds[0]);
		loginPassword.setText(creds[1]);
		final CheckBox loginRemember = (CheckBox)findViewById(R.id.loginRemember);
		loginRemember.setChecked(oConfig.getIsUserRemembered());
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only a successful sign-in saves the remember flag and login name, and then
				// stores or clears the credentials according to the checkbox.
				if (oConfig.retrievePhoneID(loginUsername.getText().toString(),loginPassword.getText().toString(),"",version,false,false,false)) {
					oConfig.saveIsUserRemembered(loginRemember.isChecked());
					oConfig.saveLoginUser(loginUsername.getText().toString());
					if (loginRemember.isChecked()) {
						oConfig.rememberUserID(loginUsername.getText().toString(),loginPassword.getText().toString());
					}
					else {
						oConfig.forgetUserID();
					}
					Intent i = new Intent(v.getContext(), GPSLogbooks.class);
					i.putExtra("IsAnonymous", false);
					i.putExtra("IsViewing", false);
					v.getContext().startActivity(i);
				}
			}
		});
		createButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				setupCreateFrame();
			}
		});
	}

	private void setupCreateFrame() {
		atView = 2;
		setContentView(R.layout.registerscreen);
		Button createButton = (Button)findViewById(R.id.createbutton);
		final EditText ttfUserid_Create = (EditText)findViewById(R.id.callsign_create);
		final EditText ttfPassword_Create = (EditText)findViewById(R.id.password_create);
		final EditText ttfPassVerify_Create = (EditText)findViewById(R.id.passverify_create);
		final EditText ttfEmail_Create = (EditText)findViewById(R.id.email_create);
		ttfPassword_Create.setTransformationMethod(new PasswordTransformationMethod());
		ttfPassVerify_Create.setTransformationMethod(new PasswordTransformationMethod());
		createButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//TODO: verify passwords
				if (ttfEmail_Create.getText().toString().contentEquals("")) {
					showAlert(v.getContext(), "Create Account", "Email address cannot be blank");
				}
				else {
					boolean r = oConfig.retrievePhoneID(ttfUserid_Create.getText().toString()
							,ttfPassword_Create.getText().toString()
							,ttfEmail_Create.getText().toString()
							,version
							,false,true,false);
					// On failure web.lastError holds a code: empty, ERROR and 003 show a server
					// error and clear all four fields; 001, 002 and 004 keep the input so it can
					// be corrected; any other code shows no alert.
					if (!r) {
						if (web.lastError.contentEquals("") || web.lastError.contentEquals("ERROR")) {
							showAlert(v.getContext(), "Create Account", "Unknown server error. Please try again later");

							// Clear the input fields
							ttfUserid_Create.setText("");
							ttfPassword_Create.setText("");
							ttfPassVerify_Create.setText("");
							ttfEmail_Create.setText("");
						}
						else if (web.lastError.contentEquals("001")) {
							showAlert(v.getContext(), "Create Account", "Username already exists");
						}
						else if (web.lastError.contentEquals("002")) {
							showAlert(v.getContext(), "Create Account", "Username must be letters and numbers only");
						}
						else if (web.lastError.contentEquals("003")) {
							showAlert(v.getContext(), "Create Account", "Server error. Please try again later");

							// Clear the input fields
							ttfUserid_Create.setText("");
							ttfPassword_Create.setText("");
							ttfPassVerify_Create.setText("");
							ttfEmail_Create.setText("");
						}
						else if (web.lastError.contentEquals("004")) {
							showAlert(v.getContext(), "Error", "Invalid email address");
						}
					}
					else {
						Intent i = new Intent(v.getContext(), GPSLogbooks.class);
						i.putExtra("IsAnonymous", false);
						i.putExtra("IsViewing", false);
						v.getContext().startActivity(i);
					}
				}
			}
		});
	}

	// Create the anonymous account if it does not
	// already exist
	private void setupAnonymousUser() {
		// Sends the anonymous name with an empty password and email, and with the last flag set,
		// unlike the sign-in and registration calls.
		oConfig.retrievePhoneID(oConfig.getAnonymousUser(), "", "",version, false, false, true);
	}

	/**
	 * Renders each Users entry as a row showing its callsign.
	 */
	private class UserAdapter extends ArrayAdapter<Users> {

		private ArrayList<Users> items;

		public UserAdapter(Context context, int textViewResourceId, ArrayList<Users> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given and inflates R.layout.row only for new rows; a
			// null entry leaves a recycled row's old text.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.row, null);
			}
			Users o = items.get(position);
			if (o != null) {
				TextView tt = (TextView) v.findViewById(R.id.toptext);
				if (tt != null) {
					tt.setText("Callsign: "+o.getUserName());                                                     
				}
			}
			return v;
		}
	}

	private void getUsers() {
		try {
			 m_users = new ArrayList<Users>();
	            // Fetches names from the configured server URL and wraps each one in a Users;
	            // after an exception the list keeps whatever was added before it.
	            ArrayList<String> nameList = web.getAutoCompleteNames(configuration.sURL);
	            for (int x=0;x<nameList.size();x++) {
	                m_users.add(new Users(nameList.get(x)));
	            }
	           
			
			Log.i("ARRAY", ""+ m_users.size());
		} catch (Exception e) { 
			// String.valueOf turns a null message into the text "null" for the log.
			Log.e("BACKGROUND_PROC", String.valueOf(e.getMessage()));
		}
		// Posted whether or not the fetch failed, so the progress dialog is always dismissed.
		runOnUiThread(returnRes);
	}

	public void configureFeedbackMenu(Menu menu) {
		menu.setQwertyMode(true);

		// Id 0 is what applyMenuChoice matches.
		MenuItem mFeedback = menu.add(Menu.NONE, FEEDBACK_MENU_ITEM, feedbackMenu, "Submit Feedback");
		// With qwerty mode on, pressing a on a hardware keyboard selects this item; feedbackMenu
		// only sets its order.
		mFeedback.setAlphabeticShortcut('a');
		mFeedback.setIcon(R.drawable.feedback_24);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		configureFeedbackMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// applyMenuChoice returns true for every item, so the superclass handler is never reached.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}

	private boolean applyMenuChoice(MenuItem item) {
		if(item.getItemId()==FEEDBACK_MENU_ITEM) {
			showFeedback();
		}
		return true;
	}

	public void showFeedback () {
		Context ctx = getApplicationContext();
		Intent i = new Intent(ctx, FeedbackActivity.class);
		// Sends the signed-in name, or the anonymous name when no login is saved, plus the page in
		// atView; the coordinates are fixed at "0".
		i.putExtra("Username", (oConfig.getLoginUser().contentEquals("") ? oConfig.getAnonymousUser() : oConfig.getLoginUser()));
		i.putExtra("AtLogin", true);
		i.putExtra("Viewing",false);
		i.putExtra("Lat", String.valueOf(0));
		i.putExtra("Lng", String.valueOf(0));
		i.putExtra("ViewingID", "");
		i.putExtra("ViewingPage", atView);
		startActivityForResult(i,1);
	}

	/**
	 * Shows a one-button dialog whose OK only closes it.
	 */
	private static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setNegativeButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		})
		.show();
	}


}
