/*
 * Drives the main logbook activity under Robolectric against the local tracking server. GPS fixes
 * are injected through the location manager's shadow, and the main looper is run by hand so that
 * callbacks fire. The point cache GPSLogbooks.pc, updateService's message and picture queues and
 * the updateSuccess flag are static and outlive activities. For that reason setUp resets them
 * before building a fresh activity, and tearDown clears the cache. Uploads and picture processing
 * finish later on the app's own threads, so their results are awaited with Host.waitFor.
 */
package com.dravaRen.GPSLogbooksBeta;

import static com.dravaRen.GPSLogbooksBeta.Host.nextActivity;
import static com.dravaRen.GPSLogbooksBeta.Host.text;
import static com.dravaRen.GPSLogbooksBeta.Host.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimerTask;

import biz.source_code.base64Coder.Base64Coder;

import trackingserver.TrackingServer;

/**
 * The tab shadows let the tabbed activity start its real child activities, and JpegCamera makes
 * takePicture deliver a real JPEG for the upload path.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RealTabActivity.class, Host.RealTabHost.class, Host.RealTabSpec.class, Host.JpegCamera.class})
public class GPSLogbooksTest {
	private TrackingServer server;
	private Application app;
	private SharedPreferences prefs;
	private TrackingServer.Account account;
	private ActivityController<GPSLogbooks> controller;
	private GPSLogbooks logbook;
	// Stays null unless a test started recording; tearDown destroys any built service before the
	// next test.
	private ServiceController<updateService> service;

	@Before
	public void setUp() throws Exception {
		server = Host.server();
		Host.allowTabs();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
		prefs = app.getSharedPreferences("GPSLogbooks_Prefs", Context.MODE_PRIVATE);
		configuration config = new configuration(prefs);
		// Sets up the anonymous user in the preferences the activity reads, so that the next step
		// can find that user's account on the server, whose stored points the tests inspect.
		config.retrievePhoneID("", "", "", "1.0", false, false, true);
		account = server.accounts.get(config.getAnonymousUser());
		// The queues are static, so entries left by an earlier test would ride along with this
		// test's points; they are emptied one entry at a time.
		while (updateService.areMessagesPending())
			updateService.clearLastQueuedMessage();
		while (updateService.arePicturesPending())
			updateService.clearLastQueuedPicture();
		updateService.isPictureCached = false;
		GPSLogbooks.updateSuccess = false;
		controller = Robolectric.buildActivity(GPSLogbooks.class, new Intent().putExtra("IsAnonymous", true)).setup();
		logbook = controller.get();
	}

	@After
	public void tearDown() {
		if (service != null)
			service.destroy();
		controller.pause().stop().destroy();
		// The static cache would otherwise carry points into the next test.
		GPSLogbooks.pc.clear();
	}

	private static Location location(double lat, double lng, float speed, double alt) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setAltitude(alt);
		// The fixed bearing of 180 is why the tests expect heading "180.0" and the compass point
		// "S".
		location.setBearing(180);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/** The GPS reports a fix */
	private void fix(float speed, double alt) {
		LocationManager manager = (LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
		// Every fix is at the same place. 51.5 shows as 51° 30' 0". 2.015625° is 2° plus 0.9375
		// minutes, that is 0 minutes and 56.25 seconds, shown as 56".
		shadowOf(manager).simulateLocation(location(51.5, -2.015625, speed, alt));
		// Runs the listener callbacks that the simulated fix posted, so the views are updated when
		// this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses start; the host starts the service that the Intent asks for */
	private void startRecording() {
		Host.touch(MapTabView.startStopButton);
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(updateService.class.getName(), intent.getComponent().getClassName());
		// Robolectric only records the started service, so the test builds and creates it itself
		// from the same Intent.
		service = Robolectric.buildService(updateService.class, intent).create();
	}

	/** Points cached before, so that the next one fills the cache */
	private void cacheAllButOne() {
		// Stops one short of configuration.pointsToCache, so a single further fix fills the cache
		// and starts the upload; the tests expect that batch to hold 30 points.
		for (int i = 1; i < configuration.pointsToCache; i++)
			GPSLogbooks.pc.add(location(50, 0, 0, 0), "", 0, "");
	}

	@Test
	public void recordingCachesAPointASecondAndSendsThemInOneBulkUpdate() throws Exception {
		assertEquals("Live as " + account.userName, text(logbook.getLocalActivityManager().getActivity("tab_test1"), R.id.linkview));
		startRecording();
		fix(20, 100);
		// The long timeout allows for 30 points gathered at one a second before the bulk upload
		// completes.
		Host.waitFor(() -> GPSLogbooks.updateSuccess, 45000);
		assertEquals(30, account.points.size());
		assertEquals("51.5", account.points.get(0).get("Lat"));
		// The fix's 20 m/s is sent as 20 × 3.6 = 72 km/h.
		assertEquals("72.0", account.points.get(0).get("speed"));
		assertEquals("180.0", account.points.get(29).get("heading"));
		fix(20, 100);
		// Another fix is delivered first so that the screen shows the upload's outcome and the
		// current cache size.
		assertEquals("Succeded", text(logbook, R.id.updText));
		assertEquals(String.valueOf(GPSLogbooks.pc.size()), text(logbook, R.id.cacheText));

		String serverURL = configuration.sURL;
		// Nothing is expected to listen on port 1 of the loopback address, so the next upload
		// fails to connect.
		configuration.sURL = "http://127.0.0.1:1/mobile/xmlrequest.php";
		cacheAllButOne();
		// Filling the cache starts an upload to the unreachable address; the flag dropping
		// confirms that it was tried and failed.
		Host.waitFor(() -> !GPSLogbooks.updateSuccess, 5000);
		fix(20, 100);
		assertEquals("Failed", text(logbook, R.id.updText));
		assertEquals(View.VISIBLE, logbook.findViewById(R.id.failLabel).getVisibility());
		// The failed batch stays in the cache, so its size is at least the 30 points it held.
		assertTrue("the points wait for the next try", GPSLogbooks.pc.size() >= 30);
		configuration.sURL = serverURL;
		// With the working address back, the kept batch goes on a later try: 30 points from the
		// first upload plus the 30 retried make 60.
		Host.waitFor(() -> account.points.size() == 60, 5000);

		Host.touch(MapTabView.startStopButton);
		// A second press stops the same service that the first press started.
		assertEquals(updateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		fix(20, 100);
		assertEquals("Not recording", text(logbook, R.id.updText));
	}

	@Test
	public void eachFixFillsTheInfoTabAndMovesTheMap() {
		fix(20, 100);
		assertEquals("51° 30' 0\"  N", text(logbook, R.id.latText));
		assertEquals("2° 0' 56\"  W", text(logbook, R.id.lonText));
		assertEquals("72 km/h", text(logbook, R.id.spdText));
		assertEquals("100 m", text(logbook, R.id.altText));
		// The first fix has no earlier altitude to compare with, so the climb rate reads 0.
		assertEquals("0 meters/min", text(logbook, R.id.vspdText));
		assertEquals("S", text(logbook, R.id.hdgText));
		assertEquals(51500000, MapTabView.mapView.getMapCenter().getLatitudeE6());
		// The map centre is held in millionths of a degree: -2.015625 × 1,000,000 = -2015625.
		assertEquals(-2015625, MapTabView.mapView.getMapCenter().getLongitudeE6());
		assertEquals(1, MapTabView.mapView.getOverlays().size());
		assertEquals(10, MapTabView.mapView.getZoomLevel());
		Bitmap shown = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		MapTabView.mapView.layout(0, 0, 320, 240);
		MapTabView.mapView.draw(new Canvas(shown));
		// (160, 120) is the middle of the 320 x 240 bitmap, where the marker of the centred newest
		// point is drawn.
		assertEquals("the marker at the newest point, the centre", 0xFFD50000, shown.getPixel(160, 120));

		fix(20, 100.5);
		// The expected rate is the 0.5 m climb times 60, as for updates one second apart.
		assertEquals("30 meters/min", text(logbook, R.id.vspdText));
		for (int i = 0; i < 5; i++)
			fix(20, 100.5);
		// After seven fixes the map holds five markers.
		assertEquals(5, MapTabView.mapView.getOverlays().size());

		logbook.findViewById(R.id.speedzoom).performClick();
		fix(25, 100.5);
		// 25 m/s is 90 km/h, between the 80 and 100 band edges that
		// zoomBandsCompassPointsAndTimerChoices maps to 18 and 17, so the zoom is 18.
		assertEquals(18, MapTabView.mapView.getZoomLevel());
	}

	@Test
	public void optionsConvertUnitsAndAreSaved() {
		assertEquals("Unit of measure - Metric", text(logbook, R.id.measLabel));
		logbook.findViewById(R.id.imperialButton).performClick();
		assertEquals("Unit of measure - Imperial", text(logbook, R.id.measLabel));
		fix(20, 100);
		fix(20, 100.5);
		// Imperial values are cut down, not rounded: 20 m/s is 44.7 mph, 100.5 m is 329.7 feet and
		// 30 m/min is 98.4 feet/min.
		assertEquals("44 mp/h", text(logbook, R.id.spdText));
		assertEquals("329 feet", text(logbook, R.id.altText));
		assertEquals("98 feet/min", text(logbook, R.id.vspdText));
		logbook.findViewById(R.id.flightButton).performClick();
		fix(20, 100.5);
		// Aeronautical speed is in knots, again cut down: 20 m/s is 38.9 knots.
		assertEquals("38 knots", text(logbook, R.id.spdText));
		assertEquals("Unit of measure - Aeronautical", text(logbook, R.id.measLabel));

		// The map starts hidden on a fresh install and shows only once it is enabled.
		assertEquals(View.INVISIBLE, MapTabView.mapView.getVisibility());
		logbook.findViewById(R.id.enablemap).performClick();
		assertEquals(View.VISIBLE, MapTabView.mapView.getVisibility());
		logbook.findViewById(R.id.enablesat).performClick();
		logbook.findViewById(R.id.speedzoom).performClick();
		GPSLogbooks.pc.add(location(50, 0, 0, 0), "", 0, "");
		logbook.findViewById(R.id.clearButton).performClick();
		assertEquals(0, GPSLogbooks.pc.size());
		assertEquals("0", text(logbook, R.id.cacheText));

		// The aeronautical choice is saved as 2, and each switch is saved as a boolean.
		assertEquals(2, prefs.getInt("MeasType", 0));
		assertTrue(prefs.getBoolean("EnableMap", false));
		assertTrue(prefs.getBoolean("EnableSatellite", false));
		assertTrue(prefs.getBoolean("EnableSpeedZoom", false));
	}

	@Test
	public void aMessageIsQueuedAndSentWithTheNextPoint() throws Exception {
		// The ampersand and angle brackets must reach the server unchanged inside the XML request.
		type(logbook, R.id.text_message, "Over & <out>");
		logbook.findViewById(R.id.send_message).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Your message has been queued for sending", text(logbook, R.id.successText));
		assertEquals("", text(logbook, R.id.text_message));

		// The message is queued before recording starts, and all cache slots but one are filled,
		// so the first fix sends the message in that batch.
		cacheAllButOne();
		startRecording();
		fix(20, 100);
		Host.waitFor(() -> account.points.size() == 30, 5000);
		assertEquals("Over & <out>", account.points.get(29).get("message"));
		// Only the last point, recorded after the message was queued, carries it; the earlier
		// points have no message field.
		assertNull(account.points.get(28).get("message"));
		assertFalse(updateService.areMessagesPending());
	}

	@Test
	public void aPhotoWaitsInTheQueueAloneAndGoesWithTheNextPoint() throws Exception {
		Host.touch(MapTabView.cameraButton);
		Intent shoot = nextActivity(logbook);
		assertEquals(CameraActivity.class.getName(), shoot.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shoot).setup().get();
		// The camera opens in the preview's surfaceCreated, so the callbacks must fire before the
		// shutter button is pressed.
		Host.showSurface(camera);
		camera.findViewById(R.id.buttonClick).performClick();
		// JpegCamera posts the JPEG callback to the main looper, so the callback runs only here.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(camera.isFinishing());
		Intent process = shadowOf(app).getNextStartedService();
		// The picture service is built by hand from the Intent that the camera activity sent; its
		// work ends later, hence the wait for the cached flag.
		Robolectric.buildService(pictureService.class, process).create();
		Host.waitFor(() -> updateService.isPictureCached, 5000);

		// While a picture waits for upload, both the button and the menu item are refused with a
		// toast, hence two toasts, and no camera activity starts.
		Host.touch(MapTabView.cameraButton);
		shadowOf((Activity)logbook).clickMenuItem(GPSLogbooks.CAMERA_MENU_ITEM);
		assertNull(nextActivity(logbook));
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Unable to use camera, picture still waiting for upload", ShadowToast.getTextOfLatestToast());

		cacheAllButOne();
		startRecording();
		fix(20, 100);
		Host.waitFor(() -> account.points.size() == 30, 5000);
		byte[] jpeg = Base64Coder.decode(account.points.get(29).get("picture"));
		// More than 256 KiB of decoded bytes shows that the noise picture stayed large after the
		// app downsampled it.
		assertTrue("more than one block of encoding", jpeg.length > 256 * 1024);
		// FF D8 is the JPEG start-of-image marker.
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xD8}, new byte[] {jpeg[0], jpeg[1]});
		assertFalse(updateService.isPictureCached);
	}

	@Test
	public void theTimerShootsAtEachIntervalAndKeepsTheCameraOpenUntilStopped() throws Exception {
		ActivityController<CameraActivity> shooting = Robolectric.buildActivity(CameraActivity.class).setup();
		CameraActivity camera = shooting.get();
		Host.showSurface(camera);
		camera.findViewById(R.id.buttonTimer).performClick();
		TimerDialog dialog = (TimerDialog)ShadowDialog.getLatestDialog();
		// Pressing OK without picking a choice accepts the dialog's default interval.
		dialog.findViewById(R.id.buttonOK).performClick();
		long start = System.currentTimeMillis();
		try {
			for (int shot = 0; shot < 2; shot++) {
				// Each timed shot shows up as a started pictureService; each wait allows 20 s for
				// the next interval to pass.
				Host.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 20000);
				assertEquals(pictureService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			}
			assertTrue(System.currentTimeMillis() - start >= 14000);
			assertFalse(camera.isFinishing());
			// The preview keeps running between timed shots, whereas the single shot finishes the
			// activity.
			assertTrue(shadowOf(camera.preview.camera).isPreviewing());
			assertEquals("Stop and close", text(camera, R.id.buttonTimer));
			camera.findViewById(R.id.buttonTimer).performClick();
			assertTrue(camera.isFinishing());
			shooting.pause().stop().destroy();
			// java.util.Timer throws IllegalStateException when a task is scheduled after cancel,
			// which shows that the activity cancelled the timer when it ended.
			assertThrows("the timer ends with the activity", IllegalStateException.class, () -> camera.timer.schedule(new TimerTask() {
				public void run() {}
			}, 0));
		}
		finally {
			// Cancelling here as well stops the timer thread if an assertion fails before the
			// activity is destroyed.
			camera.timer.cancel();
		}
	}

	@Test
	public void menuOpensFeedbackAndCamera() throws Exception {
		RoboMenu menu = new RoboMenu(logbook);
		logbook.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(GPSLogbooks.FEEDBACK_MENU_ITEM));
		assertNotNull(menu.findItem(GPSLogbooks.CAMERA_MENU_ITEM));

		shadowOf((Activity)logbook).clickMenuItem(GPSLogbooks.CAMERA_MENU_ITEM);
		assertEquals(CameraActivity.class.getName(), nextActivity(logbook).getComponent().getClassName());

		// The feedback records the page the user was on; tab 3 is sent as "InfoPage".
		logbook.mTabHost.setCurrentTab(3);
		shadowOf((Activity)logbook).clickMenuItem(GPSLogbooks.FEEDBACK_MENU_ITEM);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextActivity(logbook)).setup().get();
		type(feedback, R.id.feedbackText, "Map is slow");
		int sent = server.feedback.size();
		feedback.findViewById(R.id.feedbackSendButton).performClick();
		// The feedback is sent off the main thread, so the test waits for the server's list to
		// grow past the earlier count.
		Host.waitFor(() -> server.feedback.size() > sent, 5000);
		assertEquals("InfoPage", server.feedback.get(sent).get("AtPage"));
		assertEquals(account.userName, server.feedback.get(sent).get("Username"));
	}

	@Test
	public void rotationKeepsTheTabRecordingAndPointCache() {
		logbook.mTabHost.setCurrentTab(3);
		Host.touch(MapTabView.startStopButton);
		shadowOf(app).clearStartedServices();
		pointCache cache = GPSLogbooks.pc;
		cache.add(location(50, 0, 0, 0), "", 0, "");
		// recreate destroys and rebuilds the activity as a rotation does; the new instance must
		// restore the tab and restart recording.
		controller.recreate();
		logbook = controller.get();
		assertEquals(3, logbook.mTabHost.getCurrentTab());
		assertSame(cache, GPSLogbooks.pc);
		assertEquals(1, GPSLogbooks.pc.size());
		// Started services were cleared before recreation, so this start comes from the new
		// instance resuming recording.
		assertEquals(updateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void zoomBandsCompassPointsAndTimerChoices() {
		// Pairs are read by position, and each speed sits on or beside a band edge. -1 gives 1, 0
		// to 19 give 21 and 20 gives 20. 169 and 279 stay in the bands below 170 and 280, and 280
		// drops to 12.
		int[] speeds = {-1, 0, 19, 20, 60, 80, 100, 120, 140, 169, 170, 220, 279, 280};
		int[] zooms = {1, 21, 21, 20, 19, 18, 17, 16, 15, 15, 14, 13, 13, 12};
		for (int i = 0; i < speeds.length; i++)
			assertEquals("speed " + speeds[i], zooms[i], logbook.getZoomForSpeed(speeds[i]));

		// Each compass point covers 45° centred on it: 22.5° starts NE and 337.5° returns to N,
		// while 22.4° and 337.4° stay in N and NW.
		float[] headings = {0, 22.4f, 22.5f, 90, 135, 180, 225, 270, 337.4f, 337.5f, 359.9f};
		String[] points = {"N", "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N", "N"};
		for (int i = 0; i < headings.length; i++)
			assertEquals("heading " + headings[i], points[i], logbook.floatHeadingToStringHeading(headings[i]));

		int[] choices = {R.id.checkboxFifteen, R.id.checkboxThirty, R.id.checkboxFortyfive, R.id.checkboxSixty};
		int[] chosen = new int[1];
		for (int i = 0; i < choices.length; i++) {
			// A new dialog on each pass; its callback writes the chosen value into the one-element
			// array, which the lambda can change.
			TimerDialog dialog = new TimerDialog(logbook, time -> chosen[0] = time);
			dialog.show();
			((RadioButton)dialog.findViewById(choices[i])).setChecked(true);
			dialog.findViewById(R.id.buttonOK).performClick();
			// The i-th radio button gives 15 × (i + 1): 15, 30, 45 and 60.
			assertEquals(15 * (i + 1), chosen[0]);
		}
	}
}
