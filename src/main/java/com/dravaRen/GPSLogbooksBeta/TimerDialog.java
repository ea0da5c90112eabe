/*
 * Asks how long to wait between photos and reports the choice through the ReadyListener given to
 * the constructor. Pressing OK reads the checked button of the timing group, maps it to 15, 30, 45
 * or 60, calls ready with that number and then dismisses the dialog.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class TimerDialog extends Dialog {

	private ReadyListener readyListener;
	private boolean fifteen;
	private boolean thirty;
	private boolean fortyfive;
	private boolean sixty;
	
	public TimerDialog(Context context, ReadyListener readyListener) {
		super(context);
		this.readyListener = readyListener;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timerdialog);
		setTitle("How long between photos");
		Button buttonOK = (Button) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(new OKListener());
	}

	private class OKListener implements android.view.View.OnClickListener {
		public void onClick(View v) {
			// getId returns each button's own view id, which is the value the group reports when
			// that button is checked.
			int fifteen = ((RadioButton)findViewById(R.id.checkboxFifteen)).getId();
			int thirty = ((RadioButton)findViewById(R.id.checkboxThirty)).getId();
			int fortyfive = ((RadioButton)findViewById(R.id.checkboxFortyfive)).getId();
			int sixty = ((RadioButton)findViewById(R.id.checkboxSixty)).getId();
			RadioGroup rGroup = (RadioGroup)findViewById(R.id.timingGroup);
			// getCheckedRadioButtonId gives -1 when nothing is checked, which matches no id, so
			// time stays at the default 15; with the thirty button checked the match sets 30 and
			// ready receives 30.
			int selectedTime = rGroup.getCheckedRadioButtonId();
			int time = 15;
			if (selectedTime == fifteen) {time = 15;}
			if (selectedTime == thirty) {time = 30;}
			if (selectedTime == fortyfive) {time = 45;}
			if (selectedTime == sixty) {time = 60;}
			
			readyListener.ready(time);
			TimerDialog.this.dismiss();
		}
	}

	public interface ReadyListener {
		public void ready(int time);
	}
}
