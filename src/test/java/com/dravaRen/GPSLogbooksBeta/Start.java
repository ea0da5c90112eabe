package com.dravaRen.GPSLogbooksBeta;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import trackingserver.TrackingServer;

/**
 * Starts the app as Android does, under Robolectric, against the tracking server stand-in, and
 * prints what its first screen shows. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		TrackingServer server = new TrackingServer(0);
		configuration.sURL = server.url();
		Activity first = Robolectric.setupActivity(GPSLogbooksWelcome.class);
		System.out.println("== " + first.getClass().getSimpleName() + " ==");
		print(first.getWindow().getDecorView());
		server.stop();
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView)view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
				print(((ViewGroup)view).getChildAt(i));
	}
}
