package com.dravaRen.GPSLogbooksBeta;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

import java.util.List;

public class GPSLogbooks extends TabActivity 
{
    /** Menu item ids */
    public static final int FEEDBACK_MENU_ITEM = 0;
    public static final int CAMERA_MENU_ITEM = 1;
    
    /** Menu Item order */
    public static final int feedbackMenu = Menu.FIRST + 1;
    public static final int cameraMenu = Menu.FIRST + 2;
    
    /** Map tab */
    private MapTabView 				mView;
    TabHost 						mTabHost;
	private Intent 					update;
	static public boolean 			updateSuccess;
	private PowerManager.WakeLock 	wl;
	private boolean					isRecording;
	private boolean					isAnonymousUser;
	public boolean 					inViewForm;
	static public pointCache		pc;
	private int						currentScreen;
	private final int MAX_MAP_POINTS = 5; 
	
	/** Set location type */
	public Object locationService;

	/**Current save data type */
	private final int MEAS_METRIC = 0; //km/h, meters
	private final int MEAS_IMP = 1; //mi/h, feet
	private final int MEAS_AERO = 2; //knots, feet
	
	/** Measurement type multipliers */
	//From m/s
	private final float SPEED_KMH_MULTIPLIER = 3.6f;
	private final float SPEED_KNOTS_MULTIPLIER = 1.9438444f;
	//From m/s
	private final float SPEED_MPH_MULTIPLIER = 2.2369363f;
	//From meters
	private final float ALT_FEET_MULTIPLER = 3.28084f;
	
	/** The oConfig */
	public configuration oConfig;
	final String[] measType = {"Metric","Imperial","Aeronautical"};

	/** The location manager */
	public phoneLocation oLocation;
	
	public timing oTiming;
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Get the current layout
        setContentView(R.layout.main);
        mView = new MapTabView();
        
        oConfig = new configuration(getSharedPreferences("GPSLogbooks_Prefs", Context.MODE_PRIVATE));

        // Check for a found state and act accordingly
        Bundle extras = getIntent().getExtras(); 
        
        // Must be set before init(), because phoneLocation is built from locationService.
        locationService = getSystemService(Context.LOCATION_SERVICE);
        
        // On a restore nothing else happens here. onRestoreInstanceState does the init and the tab
        // setup instead.
        if (savedInstanceState == null)
        {
        	//Viewing a log
            inViewForm = extras != null ? extras.getBoolean("IsViewing") : false;
            
            isAnonymousUser = extras != null ? extras.getBoolean("IsAnonymous") : false; 
            isRecording = false;
        	currentScreen = 0;
            
            init(false);

            Log.i("Init", "Not loading a saved instance state");
            //Only start listening for location changes if we're not viewing already
            if (!inViewForm)
            	oLocation.startLocationUpdates();
	        setMainForm();
        }
    }
    
    @Override
    protected  void onPause() {
    	super.onPause();
    }

    /** Re-acquires the wakelock if it was released */
    @Override
    protected void onResume() {
	    // Relies on init() having created wl. init runs either from onCreate or from
	    // onRestoreInstanceState, and both run before onResume. The isHeld check keeps the lock
	    // from being acquired twice on top of init's acquire.
	    if (!wl.isHeld())
	    	wl.acquire();
		    super.onResume();
	}

    /** Triggered just before the app is killed*/
    @Override
    protected void onDestroy() {
        
  
    	//Only kill the listener if we're not viewing a point
    	if (!inViewForm) 
    		oLocation.stopLocationUpdates();
    	else
    		oTiming.stopTimer(); //The viewing timer starts again with the next setMainForm
    	//Free up the wakelock
    	wl.release();
    	// In view mode the service was never tied to recording, so it is only stopped for a live
    	// session.
    	if (update != null && updateService.isRunning() && !inViewForm) {
			//Turn off the receiver for location updates
			stopService(update);
		}

        super.onDestroy();
    }
    
    /** Needed to keep the point cache in memory through orientation changes */
    @Override
    public Object onRetainNonConfigurationInstance ( )
    {
    	// Picked up by init(true) through getLastNonConfigurationInstance, so cached points
    	// survive a rotation.
    	return ( pc  ) ;    
    }
    
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	  super.onSaveInstanceState(savedInstanceState);
	  Log.i("States", "Saving instance state");
	  // Only save the flags and the current tab, prefs and point lists are ignored
	  savedInstanceState.putBoolean("InView", inViewForm);
	  savedInstanceState.putBoolean("Recording", isRecording);
	  // The visible tab is saved, so it is restored even if the user switched tabs after start-up.
	  savedInstanceState.putInt("CurrentScreen", mTabHost.getCurrentTab());
	  savedInstanceState.putBoolean("isAnonymousUser", isAnonymousUser);
	  Log.i("Recording", String.valueOf(isRecording));
	  Log.i("Current Screen Saved: ", String.valueOf(currentScreen));
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	  super.onRestoreInstanceState(savedInstanceState);
	  Log.i("States", "Loading instance state");
	  isRecording = savedInstanceState.getBoolean("Recording", false);
	  Log.i("Recording", String.valueOf(isRecording));
	  isAnonymousUser = savedInstanceState.getBoolean("isAnonymousUser", false);
	  currentScreen = savedInstanceState.getInt("CurrentScreen", 0);
	  Log.i("Current Screen Loaded: ", String.valueOf(currentScreen));
	  inViewForm = savedInstanceState.getBoolean("InView", false);

	  // Everything built in init() is rebuilt here, since onCreate skipped it on a restore.
	  // Passing true makes it reuse the retained point cache.
	  init(true);
	  
	  //Only start listening for location changes if we're not viewing already
      if (!inViewForm)
      	oLocation.startLocationUpdates();
	  setMainForm();
	}

	public void init(boolean resuming)
	{
		//Create the wakelock and the timer used to update the viewing screen
		wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GPS Logbooks"); 
		
		wl.acquire();
		
        //Create the location service - this is to allow it to be passed to the update service
        update = new Intent(this, updateService.class);
    	// Started or stopped by the caller depending on inViewForm, never inside init.
    	oLocation = new phoneLocation(this, locationService, false);
        oConfig = new configuration(getSharedPreferences("GPSLogbooks_Prefs", Context.MODE_PRIVATE));
        oTiming = new timing(this);
        
        if (!resuming)
    		pc = new pointCache();
        else
        {
        	// This is null when no instance was retained, for example on a fresh process. In that
        	// case an empty cache is made below.
        	pc = (pointCache)getLastNonConfigurationInstance();
        	if (pc == null)
        		pc = new pointCache();
        }
	     
	}

    /** Writes the new location out to the info tab and the map */
    public void setCoordinates(final Location location, final int vertSpeed)
    {
    	// Status and cache size are posted as a separate runnable, which runs before the
    	// coordinate update that is posted below.
    	showPointSuccessAndCacheSize(GPSLogbooks.updateSuccess, GPSLogbooks.pc.size());
    	 
        try
        {
        	View mainView = findViewById(R.id.frame_info);
        	
        	// The UI work is posted to the view, so setCoordinates may be called from any thread.
        	// Any exception inside run() is swallowed, so a missing view can leave the fields
        	// partly updated.
        	mainView.post(new Runnable()
       	  {
       		  public void run()
       		  {
       			  try
       			  {
       				TextView lat = (TextView)findViewById(R.id.latText);
		            TextView lon = (TextView)findViewById(R.id.lonText);
		            TextView spd = (TextView)findViewById(R.id.spdText);
		            TextView alt = (TextView)findViewById(R.id.altText);
		            TextView heading = (TextView)findViewById(R.id.hdgText);
		            TextView altSpeed =  (TextView)findViewById(R.id.vspdText);
		            
		            //Get the coordinate strings and write them out
		            String[] locString = convertCoordinatesToString(location.getLatitude(), location.getLongitude());
		            
		            lat.setText(locString[0]);
		            lon.setText(locString[1]);
		            
		            heading.setText(floatHeadingToStringHeading(location.getBearing()));
		            //Write a vertical speed text out if valid
		            switch (oConfig.getIntSetting("MeasType"))
		            {
		             	case MEAS_METRIC:
		             		altSpeed.setText(String.valueOf(vertSpeed) + " meters/min");
		            		break;
		             	case MEAS_IMP:
		             	case MEAS_AERO:
		            		// vertSpeed is in metres per minute. For example, 100 becomes
		            		// (int)328.084 = 328 feet/min.
		            		int vSpeed = (int)(vertSpeed * ALT_FEET_MULTIPLER);
		            		altSpeed.setText(String.valueOf(vSpeed) + " feet/min");
		            		break;
		            }
		            
		            //Check for NAN
		            float speed = location.getSpeed();
		            float altitude = (float) location.getAltitude();
		            // NaN is replaced with 0 so that the int casts below show 0 instead of relying
		            // on how NaN converts.
		            if (Float.isNaN(speed))
		            	speed = 0;
		            if (Float.isNaN(altitude))
		            	altitude = 0;
		            
		            //Write out the altitude text
		            switch (oConfig.getIntSetting("MeasType"))
		            {
		            	case MEAS_METRIC:
		            		alt.setText(String.valueOf((int)altitude) + " m");
		            		break;
		             	case MEAS_IMP:
		             	case MEAS_AERO:
		            		altitude = altitude * ALT_FEET_MULTIPLER;
		            		alt.setText(String.valueOf((int)altitude) + " feet");
		            		break;
		            }
			       //Write the speed out
		           switch (oConfig.getIntSetting("MeasType"))
		           {
		             	case MEAS_METRIC:
		             		// getSpeed is in m/s. For example, 10 m/s shows 36 km/h, 22 mph or 19
		             		// knots, each truncated.
		             		speed = speed * SPEED_KMH_MULTIPLIER;
		             		spd.setText(String.valueOf((int)speed) + " km/h");
		                	break;
		             	case MEAS_IMP:
		             		speed = speed * SPEED_MPH_MULTIPLIER;
		                	spd.setText(String.valueOf((int)speed) + " mp/h");
		                	break;
		             	case MEAS_AERO:
		             		speed = speed * SPEED_KNOTS_MULTIPLIER;
		                	spd.setText(String.valueOf((int)speed) + " knots");
		                	break;
		           }
		           
		            // GeoPoint takes microdegrees, so 51.5125 becomes 51512500.
		            GeoPoint point = new GeoPoint((int)(location.getLatitude() * 1E6),(int)(location.getLongitude() * 1E6));
		            
		            //Zoom the map based on the current speed
		            if (oConfig.getBooleanSetting("EnableSpeedZoom"))
		            	MapTabView.mapController.setZoom(getZoomForSpeed((int)(location.getSpeed() * SPEED_KMH_MULTIPLIER)));
		            
		            MapTabView.mapController.animateTo(point);
		            MapOverlay mapOverlay = new MapOverlay(point);

		            //Get the current overlay list and add this point
		            List<Overlay> listOfOverlays = MapTabView.mapView.getOverlays();
		            
		            //Remove the old point, only show the last MAX_MAP_POINTS
		            if (listOfOverlays.size() == MAX_MAP_POINTS)
		            	listOfOverlays.remove(0);
		            
		            //Add the current position
		            listOfOverlays.add(mapOverlay);
		            MapTabView.mapView.invalidate();
       			  }
       			  catch(Exception e)
       			  {
       			  }
       		  }
       	  });
        }
        catch(Exception e)
        {
   
        	Log.i("Form update","Shouldnt be here");
        }

    }    

    /** Converts the coodinates into a String */
    private String[] convertCoordinatesToString(double latitude, double longitude)
    {
    	// Set the initial text to Unknown for each coordinate
    	String[] coords = new String[]{"Unknown", "Unknown"};
    	String latHemi, lonHemi;
    	
    	//Make sure we can write valid coords to the conversion
    	double Lat = latitude;
    	double Lon = longitude;
    	
    	latHemi = " N";
    	lonHemi = " E";
    	
    	//South and West are negative numbers
    	if ( Lat < 0)
    	{
    		Lat = -1 * Lat;
    		latHemi = " S";
    	}
    	if (Lon < 0)
    	{
			Lon = -1 * Lon;
			lonHemi = " W";
    	}

	    coords[0] = convertCoordinate(Lat) + latHemi;
	    coords[1] = convertCoordinate(Lon) + lonHemi;
  
    	return coords;
    }
    
    /** Converts the duff GPS coordinates into proper GPS format */
    private String convertCoordinate(double coordinates)
    {
    	//Convert the coordinate into its dms format
    	double remainder;
    	// Expects a non-negative value, because the caller strips the sign. Each part is
    	// truncated, not rounded: 51.5125 gives 51°, then 0.5125 * 60 = 30.75 gives 30', then 0.75
    	// * 60 = 45 gives 45".
    	String degrees = String.valueOf((int)coordinates) + "°",
    	       minutes,
    		   seconds;
    	
    	//Remove the whole number as this is the degrees
    	remainder = coordinates - (int)coordinates;
    	//Multiply by 60 to get the minutes
    	remainder = remainder * 60;
    	minutes   = String.valueOf((int)remainder) + "'";
    	
    	//Remove the whole number as this is the minutes
    	//Multiply by 60 to get the seconds
    	remainder = remainder - (int)remainder;
    	remainder = remainder * 60;
    	seconds   = String.valueOf((int)remainder) + "\"";
    	
    	return (degrees + " " + minutes + " " + seconds + " ");
    }
    
    /** Return's a suitable map zoom for the current speed */
    public int getZoomForSpeed(int speed)
    {
    	int zoom = 1;
    	
    	// Bands are in km/h. For example, 90 km/h gives 18. A negative speed matches no band and
    	// keeps zoom 1.
    	if (speed >= 0 && speed < 20)
    		zoom = 21;
		else if (speed >= 20 && speed < 60)
			zoom = 20;
		else if (speed >= 60 && speed < 80)
			zoom = 19;
		else if (speed >= 80 && speed < 100)
			zoom = 18;
		else if (speed >= 100 && speed < 120)
			zoom = 17;
		else if (speed >= 120 && speed < 140)
			zoom = 16;
		else if (speed >= 140 && speed < 170)
			zoom = 15;
		else if (speed >= 170 && speed < 220)
			zoom = 14;
		else if (speed >= 220 && speed < 280)
			zoom = 13;
		else if (speed >= 280)
			zoom = 12;
		
		return zoom;
    }
	
    /** Converts a float heading into a string representation */
	public String floatHeadingToStringHeading(float newHeading)
	{
		String[] quadrants = new String[]{"NE","E","SE","S","SW","W","NW"};
		
		// North straddles the 0/360 wrap, which the index formula below cannot express, so it is
		// caught first.
		if (newHeading >= 337.5 || newHeading < 22.5)
			return "N";
		
		// Heading bands are 45 degrees wide, centred on each compass point, so subtracting 22.5
		// makes NE start at index 0. For example, 90 gives floor(67.5 / 45) = 1, which is "E", and
		// 337.4 gives floor(314.9 / 45) = 6, which is "NW". This index only stays within 0..6 for
		// headings from 22.5 up to 337.5.
		return quadrants[(int)Math.floor((newHeading - 22.5) / 45)];
	}
    
	/** Sets the main form to use the tab system */
	private void setMainForm()
	{
		Log.i("Start", "Setting main form");
		//Get the tabhost
        mTabHost = getTabHost();  // The activity TabHost
        Context ctx = getApplicationContext();
        
        Intent mapIntent = new Intent(ctx, mView.getClass());

        mapIntent.putExtra("Username", (isAnonymousUser ? oConfig.getAnonymousUser() :oConfig.getUsername()));
        mapIntent.putExtra("useSat", oConfig.getBooleanSetting("EnableSatellite"));
        // The built-in zoom controls are the opposite of speed zoom, so the two don't both drive
        // the zoom level. This matches the checkbox handler below.
        mapIntent.putExtra("useZoom", !oConfig.getBooleanSetting("EnableSpeedZoom"));
        mapIntent.putExtra("isViewing", inViewForm);
        
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
    
        // The mapping tab launches the map activity
        spec = mTabHost.newTabSpec("tab_test1")
        .setIndicator("Map", getResources()
        .getDrawable(R.drawable.map30))
          .setContent(mapIntent);
        //Add this to the master and make sure it is the first
        mTabHost.addTab(spec); 
        
        spec = mTabHost.newTabSpec("tab_test2")
        .setIndicator("Message", getResources()
        		.getDrawable(R.drawable.chaticons))
        		.setContent(R.id.frame_message);
        //Add this to the master
        mTabHost.addTab(spec); 
        
        spec = mTabHost.newTabSpec("tab_test3")
        .setIndicator("Options", getResources()
        		.getDrawable(R.drawable.preferences))
        		.setContent(R.id.frame_settings);
        //Add this to the master
        mTabHost.addTab(spec); 

        spec = mTabHost.newTabSpec("tab_test4")
        .setIndicator("Info", getResources()
        		.getDrawable(R.drawable.info30))
        		.setContent(R.id.frame_info);
        //Add this to the master
        mTabHost.addTab(spec); 
        
        // Tab indexes follow the add order: 0 is Map, 1 is Message, 2 is Options and 3 is Info.
        // currentScreen must fall within that range.
        mTabHost.setCurrentTab(currentScreen);
	
        
        //Set the info style and data labels
        TextView lat = (TextView)findViewById(R.id.latText);
        TextView lon = (TextView)findViewById(R.id.lonText);
        TextView spd = (TextView)findViewById(R.id.spdText);
        TextView alt = (TextView)findViewById(R.id.altText);
        TextView heading = (TextView)findViewById(R.id.hdgText);
        final TextView measLabel = (TextView)findViewById(R.id.measLabel);
        final TextView tCSize = (TextView)findViewById(R.id.cacheText );
  
        
        // MeasType is used as an index, so it must be 0..2, matching MEAS_METRIC, MEAS_IMP and
        // MEAS_AERO.
        measLabel.setText("Unit of measure - " + measType[oConfig.getIntSetting("MeasType")]);
        
        Button metricButton = (Button)findViewById(R.id.metricButton);
        Button imperialButton = (Button)findViewById(R.id.imperialButton);
        Button flightButton = (Button)findViewById(R.id.flightButton);
        Button clearButton = (Button)findViewById(R.id.clearButton);
        
        metricButton.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				//Save the metric measurement option
        				oConfig.saveSetting("MeasType", MEAS_METRIC);
        				measLabel.setText("Unit of measure - Metric");
        				return;
        			}
    			}			
        );
        
        imperialButton.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				//Save the imperial measurement option
        				oConfig.saveSetting("MeasType", MEAS_IMP);
        				measLabel.setText("Unit of measure - Imperial");
        				return;
        			}
    			}			
        );
        
        flightButton.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				//Save the aeronautical measurement option
        				oConfig.saveSetting("MeasType", MEAS_AERO);
        				measLabel.setText("Unit of measure - Aeronautical");
        				return;
        			}
    			}			
        );
        
        clearButton.setOnClickListener(
        		new View.OnClickListener() {
        			public void onClick(View v) {
        				//Clear the cache
        				pc.clear();
        				tCSize.setText(String.valueOf(pc.size()));
        				return;
        			}
    			}			
        );
        
        //Get a handle for the text messaging
        Button sendMessage = (Button)findViewById(R.id.send_message);
        final EditText textMessage = (EditText)findViewById(R.id.text_message);
        
        // Messages can only be queued during a live session, not while viewing.
        if (inViewForm)
        {
        	sendMessage.setEnabled(false);
        	textMessage.setEnabled(false);
        }
        
        TextView altSpeed =  (TextView)findViewById(R.id.vspdText);
        
        //Set them to unknown
        lat.setText("Unknown");
        lon.setText("Unknown");
        spd.setText("Unknown");
        alt.setText("Unknown");
        heading.setText("Unknown");
        altSpeed.setText("Unknown");

        //Setup the start/stop button
        if (!isRecording)
        {
        	// Brings the update service into line with the restored recording flag. Stopping it
        	// when not recording also covers a service left over from before.
        	MapTabView.startStopButton.setImageResource(R.drawable.androidstart);
    		stopService(update);
        }
        else
        {
        	MapTabView.startStopButton.setImageResource(R.drawable.androidstop);
    		startService(update);
        }
        
        //Check the pref to see if we should hide the map
        if (oConfig.getBooleanSetting("EnableMap") || inViewForm)
        	MapTabView.mapView.setVisibility(com.google.android.maps.MapView.VISIBLE);
        else
        	MapTabView.mapView.setVisibility(com.google.android.maps.MapView.INVISIBLE);
        
        //Show the appropriate message for the map
        CheckBox enableMap = (CheckBox)findViewById(R.id.enablemap); 
        // In view mode the map checkbox is forced on and locked, matching the forced visibility
        // above.
        if (!inViewForm)
        	enableMap.setChecked(oConfig.getBooleanSetting("EnableMap"));
        else
        {
        	enableMap.setChecked(true);
        	enableMap.setEnabled(false);
        }
        
        //Show the appropriate message for the speed zoom
        CheckBox enableSZoom = (CheckBox)findViewById(R.id.speedzoom); 
        enableSZoom.setChecked(oConfig.getBooleanSetting("EnableSpeedZoom"));
        
        //If viewing set a timer to get a point every 5 seconds
        if (inViewForm)
        {
        	// When viewing there are no location updates, so points are polled every 5000 ms
        	// instead.
        	oTiming.startTimer(5000, true);
        }
        
        //Show the appropriate message for the satellite view
        CheckBox enableSat = (CheckBox)findViewById(R.id.enablesat); 
        enableSat.setChecked(oConfig.getBooleanSetting("EnableSatellite"));
        
        enableSat.setOnCheckedChangeListener(
		    	new CheckBox.OnCheckedChangeListener(){
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){ 
		    		//Save the setting
					oConfig.saveSetting("EnableSatellite", isChecked);
					
		    		//Switch to satelite mode
		    		MapTabView.mapView.setSatellite(isChecked);
		    		return;
		    } 
		    }
	    );
        
        enableMap.setOnCheckedChangeListener(
    		    	new CheckBox.OnCheckedChangeListener(){
    		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){ 
    		    		//Save the setting
    					oConfig.saveSetting("EnableMap", isChecked);
    					
    		    		//Enable and show or hide the map
    		    		MapTabView.mapView.setEnabled(isChecked);
    		    		if (isChecked)
    		    			MapTabView.mapView.setVisibility(com.google.android.maps.MapView.VISIBLE);
    		    		else	
    		    			MapTabView.mapView.setVisibility(com.google.android.maps.MapView.INVISIBLE);
    		    		return;
    		    } 
    		    }
    	    );
        
        enableSZoom.setOnCheckedChangeListener(
		    	new CheckBox.OnCheckedChangeListener(){
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){ 
		    	   //Toggle the built in zoom with the isChecked flag
		    	MapTabView.mapView.setBuiltInZoomControls(!isChecked);
		    	oConfig.saveSetting("EnableSpeedZoom", isChecked);
		    	return;
		    } 
		    }
	    );
        
        MapTabView.startStopButton.setOnTouchListener(
        	    new Button.OnTouchListener(){
        	    public boolean  onTouch(View v, MotionEvent event){
        	     int action = event.getAction();
        	     
        	     switch(action){
        	     
        	      // Press shows the "down" image for the current state. The state itself only
        	      // flips on ACTION_UP.
        	      case MotionEvent.ACTION_DOWN:
        	        if (!isRecording)
        	        	MapTabView.startStopButton.setImageResource(R.drawable.androidstartdown);
        	        else
        	        	MapTabView.startStopButton.setImageResource(R.drawable.androidstopdown);
        	        break;

        	      case MotionEvent.ACTION_UP:
        	    	  // The image and the service are switched before the flag flips, so they are
        	    	  // chosen from the old state.
        	    	  if (isRecording)
        	    	  {
	        	    	  MapTabView.startStopButton.setImageResource(R.drawable.androidstart);
	  	        		  stopService(update);
        	    	  }
        	    	  else
        	    	  {
        	    		  MapTabView.startStopButton.setImageResource(R.drawable.androidstop);
        	    		  startService(update);
        	    	  }
        	    	  	
        	    	  //Swap the recording bool
        	    	  isRecording = !isRecording;
        	    	  
        	        break;

        	      // A cancelled or outside touch restores the normal image without toggling
        	      // recording.
        	      case MotionEvent.ACTION_CANCEL:
        	      case MotionEvent.ACTION_OUTSIDE:
      	    	  if (!isRecording)
    	        	MapTabView.startStopButton.setImageResource(R.drawable.androidstart);
    	          else
    	        	MapTabView.startStopButton.setImageResource(R.drawable.androidstop);
        	        break;
        	      }
        	      // Returning true consumes the whole gesture, so no click listener on these
        	      // buttons would fire.
        	      return true;
        	     }
        	    }
        	   );
        
        MapTabView.cameraButton.setOnTouchListener(
        	    new Button.OnTouchListener(){
        	    public boolean  onTouch(View v, MotionEvent event){
        	     int action = event.getAction();
        	     
        	     switch(action){
        	     
        	      case MotionEvent.ACTION_DOWN:
        	    	  MapTabView.cameraButton.setImageResource(R.drawable.androidphotodown);
        	        break;

        	      case MotionEvent.ACTION_UP:
        	    	  MapTabView.cameraButton.setImageResource(R.drawable.androidphotoup);
	        	    	  // Only one picture may wait for upload at a time. Request code 1 is
	        	    	  // shared with the feedback activity.
	        	    	  if (!updateService.isPictureCached)
	        	    	  {
	        	    			Context ctx = v.getContext();

	        	    			Intent i = new Intent(ctx, CameraActivity.class);
	        					startActivityForResult(i,1);
	        	    	  }
	        	    	  else
	        	    	  {
	        	    		  Toast.makeText(v.getContext(), "Unable to use camera, picture still waiting for upload", Toast.LENGTH_LONG).show();
	        	    	  }
        	    	  
        	        break;

        	      case MotionEvent.ACTION_CANCEL:
        	      case MotionEvent.ACTION_OUTSIDE:
        	
      	    	  MapTabView.cameraButton.setImageResource(R.drawable.androidphotoup);
        	        break;
        	      }
        	      return true;
        	     }
        	    }
        	   );
       
        
        sendMessage.setOnClickListener(
        		new View.OnClickListener() {

        			public void onClick(View v) {
        				//Send the text to the update service to be sent to the server on the next point
        				updateService.queueMessageForSending(textMessage.getText().toString());
        				// The message is queued by the service and sent with the next point. The
        				// text shown does not depend on the success flag.
        				notifySuccessOrFail(true);
        			}
        		});
	}    
	
    public void notifySuccessOrFail(final boolean success)
    {
    	View mainView = findViewById(R.id.frame_message);
    	final TextView tv =(TextView)findViewById(R.id.successText);
    	final EditText et = (EditText)findViewById(R.id.text_message);
    	  
    	  mainView.post(new Runnable()
      	  {
      		  public void run()
      		  {
      			  try
      			  {
		        		tv.setText("Your message has been queued for sending");
		        		tv.setVisibility(TextView.VISIBLE);
		        		et.setText("");
      			  }
      			  catch(Exception e)
      			  {
      			  }
      		  }
      	  });
    }
    
    /** Show point success and cache size */
    public void showPointSuccessAndCacheSize(final boolean success, final int cacheSize)
    {
    	View mainView = findViewById(R.id.frame_info);
    	final TextView tCSize = (TextView)findViewById(R.id.cacheText );
    	final TextView tSuccess =(TextView)findViewById(R.id.updText );
        final TextView tError =(TextView)findViewById(R.id.failLabel );
        
    	  mainView.post(new Runnable()
   	  {
   		  public void run()
   		  {
   			  try
   			  {
   				// When not recording, "Not recording" is shown whatever the success value.
   				if (isRecording)
   				{
	   				tSuccess.setText(success ? "Succeded" : "Failed"); 
	   			    tError.setVisibility( success ? View.INVISIBLE :  View.VISIBLE);
   				}
   				else
   				{
   					tSuccess.setText("Not recording"); 
  	   			    tError.setVisibility(View.INVISIBLE);
   				}
	           
   				tCSize.setText(String.valueOf(cacheSize));
   			  }
   			  catch(Exception e)
   			  {
   			  }
   		  }
   	  });
    }
    
    /** Creates the menu for the screen */
    public void configureFeedbackMenu(Menu menu) {
        // Make sure its for qwerty keys
        menu.setQwertyMode(true);
        
        // add Feedback to the menu with an 'a' shortcut
        MenuItem mFeedback = menu.add(Menu.NONE, FEEDBACK_MENU_ITEM, feedbackMenu, "Submit Feedback");
        mFeedback.setAlphabeticShortcut('a');
        mFeedback.setIcon(R.drawable.feedback_24);
        
        MenuItem mCamera = menu.add(Menu.NONE, CAMERA_MENU_ITEM, cameraMenu, "Take Photo");
        mCamera.setIcon(R.drawable.camera);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        configureFeedbackMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// applyMenuChoice returns true for every id, known or not, so super's handler is not
		// reached.
		return applyMenuChoice(item) || super.onOptionsItemSelected(item);
	}
    
    /** Checks to see which if a menu item has been chosen and if so calls the next part of the process */
    private boolean applyMenuChoice(MenuItem item)
	{
		switch(item.getItemId())
		{
			case FEEDBACK_MENU_ITEM:
				showFeedback();
				return true;
				
			case CAMERA_MENU_ITEM:
				showCamera();
				return true;
		}
		
		return true;
	}
    
	/** Shows the feedback activity */
    public void showFeedback()
    {
    	//Pass the current user name and whether a user is logged in
		  Context ctx = getApplicationContext();

		  Intent i = new Intent(ctx, FeedbackActivity.class);
		  // The login user is used when it is non-empty, otherwise the anonymous user.
		  i.putExtra("Username", (!oConfig.getLoginUser().contentEquals("") ? oConfig.getLoginUser() : oConfig.getAnonymousUser()));
		  i.putExtra("AtLogin",false);
		  i.putExtra("Viewing",inViewForm);
		  // Sends 0 when there is no fix yet.
		  i.putExtra("Lat",String.valueOf(oLocation.oLocationNew != null ? oLocation.oLocationNew.getLatitude() : 0));
		  i.putExtra("Lng",String.valueOf(oLocation.oLocationNew != null ? oLocation.oLocationNew.getLongitude() : 0));
		  // The phone id is only passed while viewing, otherwise an empty string.
		  i.putExtra("ViewingID",inViewForm ? oConfig.getPhoneID() : "");
		  i.putExtra("ViewingPage", mTabHost.getCurrentTab());
		  
		  startActivityForResult(i,1);
    }
    
    /** Shows the camera activity unless a picture is still waiting for upload */
    public void showCamera()
    {
    	// Same single-picture rule as the camera button on the map tab.
    	if (!updateService.isPictureCached)
    	{
			Context ctx = getApplicationContext();
	
			Intent i = new Intent(ctx, CameraActivity.class);
			startActivityForResult(i,1);
    	}
    	else
    	{
    		Toast.makeText(getApplicationContext(), "Unable to use camera, picture still waiting for upload", Toast.LENGTH_LONG).show();
    	}
    }
}
