package com.dravaRen.GPSLogbooksBeta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import trackingserver.TrackingServer;

/**
 * The host's part in the tests: the tracking server stand-in, the real tab system, a camera that
 * hands over a real JPEG, and waiting for the app's background threads.
 */
public class Host {
	private static TrackingServer server;

	/** The stand-in on this machine, with configuration.sURL pointed at it */
	static TrackingServer server() throws IOException {
		if (server == null)
			server = new TrackingServer(0);
		configuration.sURL = server.url();
		return server;
	}

	/** An account made on the stand-in through its own protocol; returns its phone id */
	static String account(String userName, String password) throws IOException {
		server().answer("XML=<CreatePhoneAccount><UserName>" + userName + "</UserName><Password>" + password
				+ "</Password><Email>" + userName + "@example.org</Email></CreatePhoneAccount>");
		return server.accounts.get(userName).phoneID;
	}

	/** Lets the real TabHost start its Intent tabs through LocalActivityManager */
	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {}
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}
	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {}

	/** SDK 35's sandbox-activity check fails on a null system context */
	static void allowTabs() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * The camera hands the JPEG callback a real JPEG of a phone camera's size later on the main
	 * thread, as a device's does: 4000 x 3000 in blocks of 4 x 4 noise, so that it stays large
	 * when the app downsamples it.
	 */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		@RealObject Camera camera;

		@Implementation
		@Override
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			ByteArrayOutputStream picture = new ByteArrayOutputStream();
			BufferedImage image = new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB);
			Random random = new Random(1);
			int[] block = new int[16];
			for (int y = 0; y < 3000; y += 4)
				for (int x = 0; x < 4000; x += 4) {
					Arrays.fill(block, random.nextInt());
					image.getRaster().setDataElements(x, y, 4, 4, block);
				}
			try {
				ImageIO.write(image, "jpg", picture);
			}
			catch (IOException e) {
				throw new IllegalStateException(e);
			}
			new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(picture.toByteArray(), camera));
		}
	}

	/** Fires the surface callbacks that a device fires when the preview shows */
	static void showSurface(CameraActivity activity) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, 0, 640, 480);
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads work */
	static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	static void touch(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView)activity.findViewById(id)).setText(text);
	}

	/** The message of the alert shown last, which is then closed */
	static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.dismiss();
		ShadowAlertDialog.reset();
		return message;
	}

	static Intent nextActivity(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
