/*
 * Drives GPSLogbooksWelcome under Robolectric against the local tracking server: the welcome page,
 * the anonymous account, viewing a callsign or a live user, login, account creation and feedback.
 * Accounts and points are made on the server through its own XML protocol with Host.account and
 * server.answer. Results are checked on screen, in the server's stored accounts and in the app's
 * shared preferences. Server replies that arrive later are awaited with Host.waitFor.
 */
package com.dravaRen.GPSLogbooksBeta;

import static com.dravaRen.GPSLogbooksBeta.Host.alert;
import static com.dravaRen.GPSLogbooksBeta.Host.nextActivity;
import static com.dravaRen.GPSLogbooksBeta.Host.text;
import static com.dravaRen.GPSLogbooksBeta.Host.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import trackingserver.TrackingServer;

/**
 * Only the tab shadows are needed, since these tests take no pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabActivity.class, Host.RealTabHost.class, Host.RealTabSpec.class})
public class WelcomeScreensTest {
	// Accounts may already exist on the server, so tests read counts and maxima at run time
	// instead of assuming them.
	private TrackingServer server;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.allowTabs();
		// This is the preference file the app reads, so tests can preset and check its values.
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("GPSLogbooks_Prefs", Context.MODE_PRIVATE);
	}

	private GPSLogbooksWelcome mainScreen() {
		// commit writes synchronously, so the flag is stored before the activity is created.
		prefs.edit().putBoolean("SkipWelcome", true).commit();
		return Robolectric.setupActivity(GPSLogbooksWelcome.class);
	}

	@Test
	public void welcomeContinuesToTheMainScreenAndIsSkippedOnceTicked() {
		GPSLogbooksWelcome welcome = Robolectric.setupActivity(GPSLogbooksWelcome.class);
		assertEquals(welcome.getString(R.string.welcomeText), text(welcome, R.id.introText));
		((CheckBox)welcome.findViewById(R.id.showBox)).setChecked(true);
		// Continuing with the box ticked switches to the main screen and makes the next launch
		// skip the welcome text.
		welcome.findViewById(R.id.contButton).performClick();
		assertNotNull(welcome.findViewById(R.id.recordButton));

		GPSLogbooksWelcome next = Robolectric.setupActivity(GPSLogbooksWelcome.class);
		assertNull(next.findViewById(R.id.introText));
		assertNotNull(next.findViewById(R.id.recordButton));
	}

	@Test
	public void mainScreenSetsUpTheAnonymousAccountOnce() {
		GPSLogbooksWelcome main = mainScreen();
		String callsign = prefs.getString("AnonymousUser", "");
		// The button names the anonymous callsign stored in the preferences, and the phone id
		// saved beside it matches the server's account.
		assertEquals("As " + callsign, text(main, R.id.recordButton));
		assertEquals(server.accounts.get(callsign).phoneID, prefs.getString("PhoneID", ""));

		// A second launch must reuse the stored account, so the server's account count stays the
		// same.
		int accounts = server.accounts.size();
		assertEquals("As " + callsign, text(mainScreen(), R.id.recordButton));
		assertEquals(accounts, server.accounts.size());

		main.findViewById(R.id.recordButton).performClick();
		Intent record = nextActivity(main);
		assertTrue(record.getBooleanExtra("IsAnonymous", false));
		assertFalse(record.getBooleanExtra("IsViewing", true));
	}

	@Test
	public void aCallsignOpensViewModeWhichShowsItsLatestPoint() throws Exception {
		// The phone id is needed to post one point for this account through the bulk update
		// request.
		String phoneID = Host.account("Watched", "pw");
		server.answer("XML=<BulkUpdate><AppID>GPSLogbooks</AppID><PhoneID>" + phoneID + "</PhoneID><UpdateInfo>"
				+ "<Lat>51.5</Lat><Lng>-2.015625</Lng><alt>120.4</alt><speed>72.0</speed><heading>180.0</heading>"
				+ "</UpdateInfo></BulkUpdate>");
		GPSLogbooksWelcome main = mainScreen();
		type(main, R.id.callsignInput, "Nobody");
		main.findViewById(R.id.startViewButton).performClick();
		// An unknown callsign opens nothing.
		assertNull(nextActivity(main));

		// The lower-case callsign still finds the account "Watched".
		type(main, R.id.callsignInput, "watched");
		main.findViewById(R.id.startViewButton).performClick();
		Intent view = nextActivity(main);
		assertTrue(view.getBooleanExtra("IsViewing", false));

		ActivityController<GPSLogbooks> controller = Robolectric.buildActivity(GPSLogbooks.class, view).setup();
		GPSLogbooks logbook = controller.get();
		try {
			assertEquals("You are watching watched", text(logbook.getLocalActivityManager().getActivity("tab_test1"), R.id.linkview));
			// Sending messages is disabled while watching.
			assertFalse(logbook.findViewById(R.id.send_message).isEnabled());
			// View mode fetches the watched user's point on a timer, so the first point can take
			// several seconds to show.
			Host.waitFor(() -> text(logbook, R.id.latText).startsWith("51°"), 9000);
			assertEquals("51° 30' 0\"  N", text(logbook, R.id.latText));
			assertEquals("2° 0' 56\"  W", text(logbook, R.id.lonText));
			// 120.4 is shown as whole meters, 120 m.
			assertEquals("120 m", text(logbook, R.id.altText));
			assertEquals("72 km/h", text(logbook, R.id.spdText));
			assertEquals("S", text(logbook, R.id.hdgText));
		}
		finally {
			controller.pause().stop().destroy();
		}
		// Destroying the activity clears the timing object's timer reference.
		assertNull("the view timer stops with the activity", ReflectionHelpers.getField(logbook.oTiming, "oTimerUpdate"));
	}

	@Test
	public void liveUsersListTheTopUsersAndViewTheOnePicked() throws Exception {
		String phoneID = Host.account("Busiest", "pw");
		String point = "<UpdateInfo><Lat>1</Lat><Lng>2</Lng><alt>3</alt><speed>4</speed><heading>5</heading></UpdateInfo>";
		int most = server.accounts.values().stream().mapToInt(a -> a.points.size()).max().getAsInt();
		// One more point than any existing account makes Busiest the leader, whatever earlier
		// tests stored.
		server.answer("XML=<BulkUpdate><PhoneID>" + phoneID + "</PhoneID>" + point.repeat(most + 1) + "</BulkUpdate>");
		GPSLogbooksWelcome main = mainScreen();
		main.findViewById(R.id.viewLiveButton).performClick();
		ListView list = (ListView)main.findViewById(R.id.selectList);
		Host.waitFor(() -> list.getAdapter().getCount() > 0, 5000);
		// The list shows at most five users.
		assertEquals(Math.min(5, server.accounts.size()), list.getAdapter().getCount());
		assertEquals("Busiest", ((Users)list.getAdapter().getItem(0)).getUserName());

		main.findViewById(R.id.viewLiveUserButton).performClick();
		// Viewing is refused with this alert while no user is picked.
		assertEquals("Error viewing user. Please ensure you have selected a user.", alert());

		list.performItemClick(null, 0, 0);
		assertEquals("Selected User: Busiest", text(main, R.id.selectedLiveUser));
		main.findViewById(R.id.viewLiveUserButton).performClick();
		assertTrue(nextActivity(main).getBooleanExtra("IsViewing", false));
		// Picking a user stores that user's phone id, which view mode then uses.
		assertEquals(phoneID, prefs.getString("PhoneID", ""));

		main.findViewById(R.id.returnFromLiveButton).performClick();
		// Returning shows the main screen again.
		assertNotNull(main.findViewById(R.id.recordButton));
	}

	@Test
	public void loginSendsTheHashedPasswordAndRemembersTheCredentials() throws Exception {
		String phoneID = Host.account("Flyer", "secret");
		GPSLogbooksWelcome main = mainScreen();
		main.findViewById(R.id.loginButton).performClick();
		type(main, R.id.loginUsername, "Flyer");
		type(main, R.id.loginPassword, "wrong");
		main.findViewById(R.id.doLoginButton).performClick();
		// A wrong password opens nothing and leaves the login form showing.
		assertNull(nextActivity(main));
		assertNotNull(main.findViewById(R.id.doLoginButton));

		type(main, R.id.loginPassword, "secret");
		((CheckBox)main.findViewById(R.id.loginRemember)).setChecked(true);
		main.findViewById(R.id.doLoginButton).performClick();
		Intent record = nextActivity(main);
		// The login opens the logbook as this account, not anonymously.
		assertFalse(record.getBooleanExtra("IsAnonymous", true));
		assertEquals(phoneID, prefs.getString("PhoneID", ""));
		assertEquals("Flyer", prefs.getString("username", ""));

		// With remember ticked, the next launch fills the form in again.
		GPSLogbooksWelcome next = mainScreen();
		next.findViewById(R.id.loginButton).performClick();
		assertEquals("Flyer", text(next, R.id.loginUsername));
		assertEquals("secret", text(next, R.id.loginPassword));
		assertTrue(((CheckBox)next.findViewById(R.id.loginRemember)).isChecked());
	}

	@Test
	public void createAccountShowsEachRefusalAndOpensTheLogbookOnSuccess() throws Exception {
		Host.account("Taken", "pw");
		GPSLogbooksWelcome main = mainScreen();
		main.findViewById(R.id.loginButton).performClick();
		main.findViewById(R.id.doCreateButton).performClick();
		Runnable create = () -> main.findViewById(R.id.createbutton).performClick();

		type(main, R.id.callsign_create, "Newbie");
		create.run();
		// A blank email is refused before anything is sent.
		assertEquals("Email address cannot be blank", alert());
		// Each row holds a callsign, an email and the expected alert. "taken" is refused because
		// "Taken" exists, so the name check ignores case.
		String[][] refused = {
				{"taken", "newbie@example.org", "Username already exists"},
				{"new bie", "newbie@example.org", "Username must be letters and numbers only"},
				{"Newbie", "newbie.example.org", "Invalid email address"}};
		for (String[] form : refused) {
			type(main, R.id.callsign_create, form[0]);
			type(main, R.id.email_create, form[1]);
			create.run();
			assertEquals(form[2], alert());
		}
		assertNull(nextActivity(main));

		String serverURL = configuration.sURL;
		// Nothing is expected to listen on this port, so the request fails to connect.
		configuration.sURL = "http://127.0.0.1:1/mobile/xmlrequest.php";
		create.run();
		configuration.sURL = serverURL;
		assertEquals("Unknown server error. Please try again later", alert());
		// After the server error the callsign field is emptied.
		assertEquals("", text(main, R.id.callsign_create));

		type(main, R.id.callsign_create, "Newbie");
		// The ampersand, plus sign and angle brackets must reach the server unchanged.
		type(main, R.id.password_create, "p&w+<1>");
		type(main, R.id.email_create, "new+bie@example.org");
		create.run();
		assertFalse(nextActivity(main).getBooleanExtra("IsViewing", true));
		assertEquals(server.accounts.get("Newbie").phoneID, prefs.getString("PhoneID", ""));
		assertEquals("p&w+<1>", server.accounts.get("Newbie").password);
		assertEquals("new+bie@example.org", server.accounts.get("Newbie").email);
	}

	@Test
	public void feedbackFromTheMenuIsRefusedEmptyAndThenSent() throws Exception {
		GPSLogbooksWelcome welcome = Robolectric.setupActivity(GPSLogbooksWelcome.class);
		shadowOf(welcome).clickMenuItem(GPSLogbooksWelcome.FEEDBACK_MENU_ITEM);
		Intent intent = nextActivity(welcome);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		feedback.findViewById(R.id.feedbackSendButton).performClick();
		assertEquals("Feedback text cannot be empty", alert());

		type(feedback, R.id.feedbackText, "Works <well> & fast");
		feedback.findViewById(R.id.bugCheck).performClick();
		int sent = server.feedback.size();
		feedback.findViewById(R.id.feedbackSendButton).performClick();
		// Right after the click the result screen is not yet shown, because the send does not run
		// on the UI thread.
		assertNull("the send leaves the UI thread free", feedback.findViewById(R.id.feedbackReturnButton));
		Host.waitFor(() -> feedback.findViewById(R.id.feedbackReturnButton) != null, 5000);
		Map<String, String> stored = server.feedback.get(sent);
		// The app appends an email part to the message, empty here because no address was entered.
		assertEquals("Works <well> & fast(Email address: )", stored.get("Message"));
		assertEquals("Bug", stored.get("Type"));
		// The page is recorded as WelcomePrivacyPage.
		assertEquals("WelcomePrivacyPage", stored.get("AtPage"));
	}
}
