/*
 * Runs one timerLocation at a fixed rate on a java.util.Timer, started by startTimer and stopped
 * by stopTimer.
 */
package com.dravaRen.GPSLogbooksBeta;

import java.util.Timer;

public class timing {
	//Update location timer and timerTimer task
	private Timer oTimerUpdate;
	private timerLocation oDelegateUpdate;
	private final GPSLogbooks _oMain;
	
	public timing(GPSLogbooks oMain) {
		_oMain = oMain;
		oDelegateUpdate = new timerLocation( _oMain.oLocation, _oMain.oConfig, _oMain, oMain.inViewForm);
	}
	
	public timing(phoneLocation oLocation, configuration oConfig) {
		_oMain = null;
		oDelegateUpdate = new timerLocation( oLocation, oConfig);
	}
	
	public void stopTimer()
	{
		oTimerUpdate.cancel();
		oTimerUpdate = null;
	}
	
    /**
     * Interval is both the first delay and the period, in milliseconds. A TimerTask can be
     * scheduled only once, so a second call on the same instance throws IllegalStateException.
     */
    public void startTimer( int Interval, boolean inView )
    {
    	oTimerUpdate = new Timer();
    	if (inView) {
    		oDelegateUpdate._inView = inView;
    	}
        oTimerUpdate.scheduleAtFixedRate(oDelegateUpdate, Interval, Interval); 
    }
}
