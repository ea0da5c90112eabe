package com.dravaRen.GPSLogbooksBeta;

import android.content.SharedPreferences;

/*
 * Class used to handle the applications configuration and storage of saved values
 * saved using SharedPref to store information on the device.
 */
public class configuration {
	// The HTTP server used to communicate with the server
	static public String sURL = "https://secure.tracker-service.example/mobile/xmlrequest.php";
	
	// The amount of location points to cache before updating the server.
	static public int pointsToCache = 30;
	
    // The applications preference file
	private final SharedPreferences oPrefs;
	
	// An anonymous user handler object
    public final anonymousUserHandler userInfo;
    
    /**************************************************************
     * Default Constructor function
     * Initialized the user anonymous handler object for calls to 
     * the API
    ***************************************************************/
    public configuration(SharedPreferences prefsFile) {
    	userInfo = new anonymousUserHandler();
    	oPrefs = prefsFile;
    }
    
 	/**************************************************************
 	 * function: public Boolean retrievePhoneID();
 	 * params:   String username; - Username supplied for the user
 	 * 					    		logging in
 	 *         	 String password; - password supplied by the user
 	 *        	 String email; 	  - email supplied by the user
 	 *           String version;  - version passed to the API
 	 *           Boolean Viewing; - Flag that indicates the user is
 	 *           					only viewing aircraft
 	 *           Boolean CreateAccount; 
 	 *           				      - Flag that indicates new user account
 	 *           Boolean Anonymous; - Flag that indicates an anonymous user
 	 * Returns:  Boolean Success; - if the call to the HTTP API succeeds
 	*************************************************************/
 	public boolean retrievePhoneID(String username, String password, String email, 
 			String version, boolean Viewing, boolean CreateAccount, boolean Anonymous) 
 	{
 		boolean bSuccess = false;
 		if ((!username.equalsIgnoreCase("")) && (Anonymous))
 		{
 			userInfo.setAnonUser(username);
 	 		savePhoneID(getAnonymousPhoneID());
 			bSuccess = true;
 		}
 		else
 		{
 			bSuccess = web.retrievePhoneID(username, password, email, version, Viewing, CreateAccount, Anonymous, userInfo);
 			if (bSuccess)
 			{
 				if ((username.equalsIgnoreCase("")) && (Anonymous))
 				{
 					saveAnonymousUser(userInfo.getAnonUser(), userInfo.getPhoneID());
 				}
 				else if (!Anonymous)
 					saveUsername(username);
 				
 				savePhoneID(userInfo.getPhoneID());
 			}
 		}
 		
 		return bSuccess;
 	}

	/**************************************************************
 	 * function: public Boolean savePhoneID( String PhoneID ); 
 	 *					- save the PhoneID as a value to the applications
 	 * 					SharedPrefs file
 	 * params:  String PhoneID; - The PhoneID value to save
 	 * Returns: Boolean Success; - if the save was successful
 	*************************************************************/
 	public boolean savePhoneID(String PhoneID) {
 		boolean bSuccess = false;
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putString("PhoneID", PhoneID);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("savePhoneID: " + oException.toString());
 			return bSuccess;
 		}
 		finally
 		{
 			editor.commit();
 		}
 			
 		bSuccess = true;
 		return bSuccess;
 	}
 	 	
 	/**************************************************************
 	 * function: public Boolean saveAnonymousUser( String username, String phoneID ); 
 	 * 					- save the anonymous username and its PhoneID
 	 * 					to the applications SharedPrefs file
 	 * params:  String username; - The anonymous username to save
 	 * 			String phoneID; - The PhoneID value to save
 	 * Returns: Boolean Success; - if the save was successful
 	*************************************************************/
 	public boolean saveAnonymousUser( String username, String phoneID ) {
 		boolean bSuccess = false;
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putString("AnonymousUser", username);
 			editor.putString("AnonymousPhoneID", phoneID);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("saveAnonymousUser: " + oException.toString());
 			return bSuccess;
 		}
 		finally
 		{
 			editor.commit();
 		}
 			
 		bSuccess = true;
 		return bSuccess;
 	}
	
 	/**************************************************************
 	 * function: public Boolean saveUsername( String Username ); 
 	 * 					- save the Username to a value within the
 	 * 					applications SharedPrefs file
 	 * params:  String Username; - The username to save
 	 * Returns: Boolean Success; - if the save was successful
 	*************************************************************/
 	public boolean saveUsername( String username ) {
 		boolean bSuccess = false;
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putString("username", username);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("saveUsername: " + oException.toString());
 			return bSuccess;
 		}
 		finally
 		{
 			editor.commit();
 		}
 			
 		bSuccess = true;
 		return bSuccess;
 	}
 	
 	/**************************************************************
 	 * function: public Boolean saveLoginUser( String Username ); 
 	 * 					- save the last login username within the
 	 * 					applications SharedPrefs file
 	 * params:  String Username; - The username to save
 	 * Returns: Boolean Success; - if the save was successful
 	*************************************************************/
 	public boolean saveLoginUser( String username ) {
 		boolean bSuccess = false;
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putString("LoginUser", username);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("saveLoginUser: " + oException.toString());
 			return bSuccess;
 		}
 		finally
 		{
 			editor.commit();
 		}
 			
 		bSuccess = true;
 		return bSuccess;
 	}
 	 
 	/**************************************************************
 	 * function: public boolean rememberUserID( String Username, String password ); 
 	 * 					- Store the users username and password into
 	 * 					the SharedPref for retrieval when the
 	 * 					application loads and is told to.
 	 * params:  String Username; - username to be saved
 	 * 			String password; - password to be saved
 	 * Returns: boolean Success;
 	*************************************************************/
 	public boolean rememberUserID( String Username, String password ) {
 		boolean bSuccess = false;
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putString("savedUsername", Username);
 			editor.putString("savedPassword", password);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("rememberUserID: " + oException.toString());
 			return bSuccess;
 		}
 		finally
 		{
 			editor.commit();
 		}
 			
 		bSuccess = true;
 		return bSuccess;
 	}
 	
 	public boolean saveIsUserRemembered(boolean Flag)
 	{
 		boolean bSuccess = false;
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putBoolean("RememberUser", Flag); 
 		}
 		catch (Exception oException)
 		{
 			System.err.println("saveIsUserRemembered: " + oException.toString());
 			return bSuccess;
 		}
 		finally
 		{
 			editor.commit();
 		}
 			
 		bSuccess = true;
 		return bSuccess;
 	}
 	
 	public void saveSetting(String Setting, boolean bValue)
 	{
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putBoolean(Setting, bValue);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("saveSetting: " + oException.toString());
 			return;
 		}
 		finally
 		{
 			editor.commit();
 		}
 	}
 	
 	public void saveSetting(String Setting, int iValue)
 	{
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putInt(Setting, iValue);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("saveSetting: " + oException.toString());
 			return;
 		}
 		finally
 		{
 			editor.commit();
 		}
 	}
 	
 	public boolean getBooleanSetting(String Setting)
 	{
 		boolean value = false;
 		try
 		{
 			System.err.println("Getting value for key: " + Setting);
 			value = oPrefs.getBoolean(Setting, false);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("getBooleanSetting: " + oException.toString());
 		}
 		
 		return value;
 	}
 	
 	public int getIntSetting(String Setting)
 	{
 		int value = 0;
 		try
 		{
 			System.err.println("Getting int value for key: " + Setting);
 			value = oPrefs.getInt(Setting, 0);
 		}
 		catch (Exception oException)
 		{
 			System.err.println("getIntSetting: " + oException.toString());
 		}
 		
 		return value;
 	}
 	
 	/**************************************************************
 	 * function: public boolean forgetUserID(); 
 	 * 					- a function that resets the saved username
 	 * 					and password to empty strings
 	 * Returns: boolean Success;
 	*************************************************************/
 	public boolean forgetUserID() {
 		boolean bSuccess = false;
 		SharedPreferences.Editor editor = oPrefs.edit();
 		
 		try
 		{
 			editor.putString("savedUsername", "");
 			editor.putString("savedPassword", "");
 		}
 		catch (Exception oException)
 		{
 			System.err.println("forgetUserID: " + oException.toString());
 			return bSuccess;
 		}
 		finally
 		{
 			editor.commit();
 		}
 			
 		bSuccess = true;
 		return bSuccess;
 	}

 	/**************************************************************
 	 * function: public String getPhoneID(); 
 	 * 					- get the current PhoneID value stored
 	 *					in the SharedPref object in the 
 	 *					application
 	 * Returns: String PhoneID; - the PhoneID value stored in the 
 	 *							SharedPref field
 	*************************************************************/
 	public String getPhoneID() {
 		String sPhoneID = "";
 		try
		{
 			System.err.println("Retrieving PhoneID"); 
 			sPhoneID = oPrefs.getString("PhoneID", "");
		}
		catch (Exception oException)
		{
			System.err.println("getPhoneID: " + oException.toString());
		}
 			
 		return sPhoneID;
 	}
 	
 	/**************************************************************
 	 * function: public String getAnonymousUser(); 
 	 * 					- get the stored username of the 
 	 * 					anonymous user
 	 * Returns:	String username; - the anonymous username stored
 	 * 							within the apps SharedPref field 
 	*************************************************************/
 	public String getAnonymousUser() {
 		String sAnonUser = "";
 		try
		{
 			System.err.println("Retrieving Anonymous Username");
 			sAnonUser = oPrefs.getString("AnonymousUser", "");
		}
		catch (Exception oException)
		{
			System.err.println("getAnonymousUser: " + oException.toString());
		}
 			
 		return sAnonUser;
 	}
 	
 	/**************************************************************
 	 * function: public String getAnonymousPhoneID(); 
 	 * 					- get the anonymous users PhoneID
 	 * Returns:	String phoneID; - a phoneID stored for the 
 	 *					Anonymous username obtained from
 	 * 					the API
 	*************************************************************/
 	public String getAnonymousPhoneID() {
 		String sValue = "";
 		try
		{
 			System.err.println("Retrieving Anonymous PhoneID");
 			sValue = oPrefs.getString("AnonymousPhoneID", "");
		}
		catch (Exception oException)
		{
			System.err.println("getAnonymousPhoneID: " + oException.toString());
		}
 			
 		return sValue;
 	}
 	
 	/**************************************************************
 	 * function: public String getUsername(); 
 	 * 					- get the users username from the Shared
 	 * 					preferences
 	 * Returns: String username; - the username for the user using
 	 * 					the application to log in
 	*************************************************************/
 	public String getUsername() {
 		String sUsername = "";
 		try
		{
 			System.err.println("Retrieving username");
 			sUsername = oPrefs.getString("username", "");
		}
		catch (Exception oException)
		{
			System.err.println("getUsername: " + oException.toString());
		}
 			
 		return sUsername;
 	}
 	
 	/**************************************************************
 	 * function: public String getLoginUser(); 
 	 * 					- get the last user to login using the 
 	 * 					application
 	 * Returns: String username; - the username of the last user to
 	 * 					log into the application
 	*************************************************************/
 	public String getLoginUser() {
 		String sUsername = "";
 		try
		{
 			System.err.println("Retrieving login user");
 			sUsername = oPrefs.getString("LoginUser", "");
		}
		catch (Exception oException)
		{
			System.err.println("getLoginUser: " + oException.toString());
		}
 			
 		return sUsername;
 	}
 	
 	/**************************************************************
 	 * function: public String getPassword(); 
 	 * 					- get the users Password from the Shared 
 	 * 					preferences
 	 * Returns: String password; - The saved password associated with
 	 * 					the application configuration
 	*************************************************************/
 	public String getPassword() {
 		String sPassword = "";
 		try
		{
 			System.err.println("Retrieving password");
 			sPassword = oPrefs.getString("password", "");
		}
		catch (Exception oException)
		{
			System.err.println("getPassword: " + oException.toString());
		}
 			
 		return sPassword;
 	}
 	
 	/**************************************************************
 	 * function: public String[] getSavedCredentials(); 
 	 * 					- returns the users saved username and password
 	 * 					which will be used for displaying the users 
 	 * 					credentials when the application loads.
 	 * Returns: String[] username, password;
 	*************************************************************/
 	public String[] getSavedCredentials() {
 		String[] sPasscreds = {"", ""};
 		try
		{
 			System.err.println("Retrieving saved credentials");
 			sPasscreds[0] = oPrefs.getString("savedUsername", "");
 			sPasscreds[1] = oPrefs.getString("savedPassword", "");
		}
		catch (Exception oException)
		{
			System.err.println("getSavedCredentials: " + oException.toString());
			sPasscreds = new String[] {"", ""};
		}
 			
 		return sPasscreds;
 	}
 	
 	public boolean getIsUserRemembered()
 	{
 		boolean bSuccess = false;
 		try
		{
 			System.err.println("Retrieving RememberUser");
 			bSuccess = oPrefs.getBoolean("RememberUser", false);
		}
		catch (Exception oException)
		{
			System.err.println("getIsUserRemembered: " + oException.toString());
		}
 			
 		return bSuccess;
 	}
}
