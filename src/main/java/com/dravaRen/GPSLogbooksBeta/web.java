/*
 * Sends XML requests to a web server as HTTP POST form data with a single XML field, and returns
 * either the raw reply text or values a SAX handler extracted from it. Each static method builds
 * its own XML body, opens a fresh HttpURLConnection, writes the body, reads or parses the reply
 * and closes its streams in a finally block. Point uploads may append a picture file named by
 * updateService. The bulk upload streams thirty point files, then calls removeOldestPoint thirty
 * times once the reply has been read. The static lastError field is the only state the class holds
 * itself, and only retrievePhoneID fills it.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.location.Location;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class web {
	
	/**
	 * retrievePhoneID clears this and then accumulates the server's raw reply into it, so after
	 * that call it holds the reply text, or whatever part arrived before a failure.
	 */
	public static String lastError;
	
	/**
	 * Posts XML as the URL-encoded XML form field to sURL and returns the reply body. It returns
	 * the string ERROR when the URL is malformed or any step of the exchange throws. When
	 * updateService.isPictureCached is set, the queued picture's bytes follow the form field
	 * inside URL-encoded message tags.
	 */
	public static String doGenericXMLRequest(String XML, String sURL)
	{
		
		
		Log.i("XML Request:", URLEncoder.encode(XML));
		String sReturn = "";
		// Only the XML is URL-encoded; the XML= prefix is sent as is, so the server sees one form
		// field.
		String sMessage = "XML="+URLEncoder.encode(XML);
		URL url = null;
		HttpURLConnection hc;
		DataInputStream dis = null;
		OutputStream dos = null;
		try
		{
			url = new URL(sURL);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		// The malformed-URL exception is only printed; this null check is what turns it into the
		// ERROR result.
		if(url == null)
		{
			sReturn = "ERROR";
			return sReturn;
		}		
		try
		{						
			hc = (HttpURLConnection)url.openConnection();
			hc.setDoInput(true);
			hc.setDoOutput(true);
			hc.setRequestMethod("POST");
			
			//Write out our data
			byte[] bRequest = sMessage.getBytes("UTF8");
			hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			//A waiting image follows the request in URL-encoded message tags, so it counts in the length
			long imageLength = updateService.isPictureCached ? new File(updateService.getLastQueuedPicture()).length() + URLEncoder.encode("<message></message>").length() : 0;
			// With a 100-byte request and a 2000-byte picture the length is 100 + 2000 + 29, where
			// 29 is the 13 encoded characters of the opening tag plus the 16 of the closing tag
			// written below; without a picture it is just 100.
			hc.setRequestProperty("Content-Length",String.valueOf(bRequest.length + imageLength));
			dos = hc.getOutputStream();
			dos.write(bRequest);
			
			//Write out the image if we have one
			if (updateService.isPictureCached == true)
			{
				dos.write(URLEncoder.encode("<message>").getBytes());
				File pictureFile = new File(updateService.getLastQueuedPicture());
				FileInputStream f = new FileInputStream(pictureFile);
				// The array is sized from the file length and filled by one read call, then
				// written as raw bytes without URL-encoding.
				byte[] image = new byte[(int)pictureFile.length()];
				f.read(image);
				f.close();
				dos.write(image);
				f = null;
				dos.write(URLEncoder.encode("</message>").getBytes());
			}
			
			//Read the response
			int ch;
			dis = new DataInputStream(hc.getInputStream());
			
			// Each byte read is appended as one char, so multi-byte characters in the reply arrive
			// as several chars.
			while((ch = dis.read()) != -1)
			{
				sReturn += (char)ch;
			}																
		}
		catch(Exception ex)
		{
			// Any failure yields ERROR and drops any partial reply, including an HTTP error status
			// that makes getInputStream throw.
			Log.i("Web", "Connection error");
			sReturn = "ERROR";
		}
		finally
		{
			// Close errors are ignored so they cannot replace the result already held in sReturn.
			if(dis != null)
			{
				try
				{
					dis.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(dos != null)
			{
				try
				{
					dos.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		
		Log.i("Server returned", sReturn);								
		return sReturn;
	}
	
	/**
	 * Asks the server at lURL for the latest point of phoneID and returns it as the Location built
	 * from viewPointHandler's parsed point. Returns null when the URL is malformed or the parser
	 * cannot be set up.
	 */
	public static Location getPhoneLocation(String lURL, String phoneID)
	{
		String sMessage = "XML=<GetLatestPoint>" + "<phoneID>" + phoneID + "</phoneID>" + "</GetLatestPoint>";
		try
		{
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        //Don't resolve external entities in the server response
	        try
	        {
	        	// A parser that rejects either feature is left as it is by the empty catch, and
	        	// parsing goes ahead either way.
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch(Exception ex)
	        {
	        	
	        }
	        viewPointHandler pointHandler = new viewPointHandler();
	        xr.setContentHandler(pointHandler);
			
			
			URL url = null;
			HttpURLConnection hc;
			DataInputStream dis = null;
			OutputStream dos = null;
			try
			{
				url = new URL(lURL);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if(url == null)
			{
				
				return null;
			}		
			try
			{						
				hc = (HttpURLConnection)url.openConnection();
				hc.setDoInput(true);
				hc.setDoOutput(true);
				hc.setRequestMethod("POST");
				hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				dos = hc.getOutputStream();
				// The request goes out byte by byte and without URL-encoding, unlike
				// doGenericXMLRequest.
				byte[] bRequest = sMessage.getBytes();
	            for(byte b : bRequest)
	            {
	                    dos.write(b);
	            }
	            // The response stream feeds the parser directly, so the handler's callbacks run as
	            // data arrives; a network or parse error is swallowed and the handler keeps
	            // whatever it collected.
	            xr.parse(new InputSource(hc.getInputStream()));
			}
			catch(Exception ex)
			{

			}
			finally
			{
				try
				{
					if(dis != null)
					{
						dis.close();
					}
					if(dos != null)
					{
						dos.close();
					}
				}
				catch(Exception ex)
				{
					
				}
			}	
			//Use the handler to strip our xml response and get the point
			parsedPoint pPoint = pointHandler.getParsedPoint();
			// If getParsedPoint returns null, the exception thrown here is caught by the outer
			// catch and null is returned.
			Location location = pPoint.getLocation();
			return location;			
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Requests the top five users from lURL with a fixed GetTopUsers body and returns the names
	 * collected by autoListHandler. A failed request still returns whatever the handler holds;
	 * null comes only from a malformed URL or a parser setup failure.
	 */
	public static ArrayList<String> getAutoCompleteNames(String lURL)
	{
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        //Don't resolve external entities in the server response
	        try
	        {
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch(Exception ex)
	        {
	        	
	        }
	        autoListHandler pointHandler = new autoListHandler();
	        xr.setContentHandler(pointHandler);
			
			
			URL url = null;
			HttpURLConnection hc;
			DataInputStream dis = null;
			OutputStream dos = null;
			try
			{
				url = new URL(lURL);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if(url == null)
			{
				return null;
			}		
			try
			{						
				hc = (HttpURLConnection)url.openConnection();
				hc.setDoInput(true);
				hc.setDoOutput(true);
				hc.setRequestMethod("POST");
				hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				dos = hc.getOutputStream();
				byte[] bRequest = "XML=<GetTopUsers><Amount>5</Amount></GetTopUsers>".getBytes();
	            for(byte b : bRequest)
	            {
	                    dos.write(b);
	            }
	            // As in getPhoneLocation, request and parse errors are swallowed by the empty
	            // catch below.
	            xr.parse(new InputSource(hc.getInputStream()));
			}
			catch(Exception ex)
			{

			}
			finally
			{
				try
				{
					if(dis != null)
					{
						dis.close();
					}
					if(dos != null)
					{
						dos.close();
					}
				}
				catch(Exception ex)
				{
					
				}
			}	
			//Use the handler to strip our xml response and get the names
			return pointHandler.getNamesList();
		}
		
		
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Builds one of four account requests, posts it to configuration.sURL and parses the reply
	 * into userHandler, which the caller reads afterwards. Viewing takes precedence over
	 * CreateAccount, which takes precedence over isAnonymous; with all three false a named login
	 * is sent. Returns true when the reply was read and parsed without an exception, whatever it
	 * says, and false otherwise.
	 */
	public static boolean retrievePhoneID(String userName, String password, String email, String version, boolean Viewing, boolean CreateAccount, boolean isAnonymous, anonymousUserHandler userHandler)
	{
		try
		{
			// Cleared first because the reply is accumulated into lastError below, so it holds
			// this call's text and not the previous one's.
			lastError = "";
			SAXParserFactory spf = SAXParserFactory.newInstance();
	        spf.setNamespaceAware(true);
	        SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        //Don't resolve external entities in the server response
	        try
	        {
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch(Exception ex)
	        {
	        	
	        }
	        xr.setContentHandler(userHandler);
	        
			String phoneIDRequest = "";
			if(Viewing == true)
			{
				phoneIDRequest += "<GetViewID>" + "<UserName>" + TextUtils.htmlEncode(userName) +"</UserName>" + "</GetViewID>";
			}
			else
			if(CreateAccount == true)
			{
				// User-supplied fields go through TextUtils.htmlEncode so characters such as <, >
				// and & stay text inside the XML; Build.MODEL and version are inserted as they
				// are.
				phoneIDRequest += "<CreatePhoneAccount>" + "<UserName>" + TextUtils.htmlEncode(userName) + "</UserName>" + 
								"<Password>" + TextUtils.htmlEncode(password) + "</Password>" + 
								"<Email>" + TextUtils.htmlEncode(email) + "</Email>" +
								"<PhoneOEM>" + Build.MODEL + "</PhoneOEM>" +
								"<PhonePlatform>Android</PhonePlatform>" + 
								"<Version>" + version + "</Version>" + 
				"</CreatePhoneAccount>"; 
			}
			else
			if(isAnonymous == true)
			{
				phoneIDRequest += "<GetPhoneID>" + "<UserName is_anonymous='true'>" + TextUtils.htmlEncode(userName) + "</UserName>" + 
							"<PhoneOEM>" + Build.MODEL + "</PhoneOEM>" + 
							"<PhonePlatform>Android</PhonePlatform>" + 
							"<Version>" + version + "</Version>" + 
							"</GetPhoneID>";
				Log.i("Id Request", phoneIDRequest);
			}
			else
			{
				// The login branch sends the result of commonUtils.generateMD5Hash(password)
				// rather than the password text, whereas account creation sends the escaped
				// password itself.
				phoneIDRequest += 	"<GetPhoneID>" + "<UserName is_anonymous='false'>" + TextUtils.htmlEncode(userName) + "</UserName>" + 
								"<Password>" + commonUtils.generateMD5Hash(password) + "</Password>" + 
								"<PhoneOEM>" + Build.MODEL + "</PhoneOEM>" + 
								"<PhonePlatform>Android</PhonePlatform>" + 
								"<Version>" + version + "</Version>" + 
								"</GetPhoneID>";
			}
			
			
			URL url = null;
			HttpURLConnection hc;
			DataInputStream dis = null;
			OutputStream dos = null;
			try
			{
				url = new URL(configuration.sURL);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			if(url == null)
			{
				return false;
			}		
			try
			{						
				hc = (HttpURLConnection)url.openConnection();
				hc.setDoInput(true);
				hc.setDoOutput(true);
				hc.setRequestMethod("POST");
				hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				dos = hc.getOutputStream();
				// Here the whole XML is URL-encoded, so entities produced by htmlEncode, such as
				// &amp;, survive form decoding.
				byte[] bRequest = ("XML=" + URLEncoder.encode(phoneIDRequest)).getBytes();
	            for(byte b : bRequest)
	            {
	                    dos.write(b);
	            }
	            
	            
	            int ch;
				dis = new DataInputStream(hc.getInputStream());
				
				while((ch = dis.read()) != -1)
				{
					lastError += (char)ch;
				}			
				// The reply is read completely into a string before parsing, so lastError keeps
				// the raw text for the failure log below.
				xr.parse(new InputSource(new StringReader(lastError)));
			}
			catch(Exception ex)
			{
				// A read or parse failure logs the message and the raw reply and returns false,
				// and that text stays in lastError.
				Log.i("Parser", String.valueOf(ex.getMessage()));
				Log.i("Parser", lastError);
				return false;
			}
			finally
			{
				if(dis != null)
				{
					try
					{
						dis.close();
					}
					catch(Exception ex)
					{
						
					}
				}
				if(dos != null)
				{
					try
					{
						dos.close();
					}
					catch(Exception ex)
					{
						
					}
				}
			}	
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
			
			
		
		return true;
	}
	
	
	/**
	 * Uploads one position for phoneID to configuration.sURL and returns the reply. Returns ERROR
	 * on a malformed URL or connection failure, and an empty string if building the message
	 * throws, as it does for a null currentLocation.
	 */
	public static String doPointUpdate(Location currentLocation, String phoneID, String URL, String message, int vSpeed, String photoURL)
	{
		String sReturn = "";
		String sMessage = "XML=";
		String sMessageInfo = "";
		float speed, altitude;
		try
		{
			//Everything must be in place so lets get the info and build our message
	    	speed = currentLocation.getSpeed() * 3.6f;
	    	altitude = (float)currentLocation.getAltitude();
	    	// speed is getSpeed times 3.6, converting metres per second to kilometres per hour, so
	    	// 10 m/s becomes 36; NaN speed or altitude is sent as 0.
	    	if(Float.isNaN(speed))
	    	{
	    		speed = 0;
	    	}
	    	if(Float.isNaN(altitude))
	    	{
	    		altitude = 0;
	    	}
			// The XML is left open here; the optional picture and the closing heading element are
			// written straight to the stream after it, none of them URL-encoded. DOP carries the
			// accuracy negated, so 12.5 becomes -12.5.
			sMessageInfo = sMessage + "<UpdateInfo>" + 
	                "<AppID>GPSLogbooks</AppID><PhoneID>" + phoneID + "</PhoneID>" +  
	                "<GPSTime>" + commonUtils.getLocalTime() + "</GPSTime>" +
	                "<GMTTime>" + commonUtils.getGMTTime() + "</GMTTime>" +
	                "<Lat>" + String.valueOf(currentLocation.getLatitude()) + "</Lat>" + 
	                "<Lng>" + String.valueOf(currentLocation.getLongitude()) + "</Lng>" +
	                "<alt>" + altitude + "</alt>" + 
	                "<DOP>" + String.valueOf(currentLocation.getAccuracy() * -1) + "</DOP>" +
	                "<speed>" + speed + "</speed>" +
	                "<vspeed>" + String.valueOf(vSpeed) + "</vspeed>";
			
		}
		catch(Exception ex)
		{
			return "";
		}
		
		URL url = null;
		HttpURLConnection hc;
		DataInputStream dis = null;
		OutputStream dos = null;
		try
		{
			url = new URL(configuration.sURL);
		}
		catch(Exception ex)
		{
			// An exception thrown while printing the stack trace returns an empty string;
			// otherwise the null check below yields ERROR.
			try
			{
				ex.printStackTrace();
			}
			catch(Exception exe)
			{
				return "";
			}
		}
		if(url == null)
		{
			return "ERROR";
		}		
		try
		{						
			hc = (HttpURLConnection)url.openConnection();
			hc.setDoInput(true);
			hc.setDoOutput(true);
			hc.setRequestMethod("POST");
			
			//Write out our data
			byte[] bRequest = sMessageInfo.getBytes("UTF8");
			hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			dos = hc.getOutputStream();						
			dos.write(bRequest);
			
			//Write out the image if we have one
			if (photoURL.contentEquals("") == false)
			{
				// photoURL only decides whether a picture is sent; the bytes come from
				// updateService.getLastQueuedPicture. A null photoURL throws at the check above,
				// and the result is then ERROR.
				dos.write("<message>".getBytes());
				File pictureFile = new File(updateService.getLastQueuedPicture());
				FileInputStream f = new FileInputStream(pictureFile);
				byte[] image = new byte[(int)pictureFile.length()];
				f.read(image);
				f.close();
				dos.write(image);
				f = null;
				dos.write("</message>".getBytes());
			}
			
			//Write out our ending tag
			byte[] bHeadingFooter = ("<heading>" + String.valueOf(currentLocation.getBearing()) + "</heading></UpdateInfo>").getBytes("UTF8");
	        dos.write(bHeadingFooter);						
			
			int ch;
			dis = new DataInputStream(hc.getInputStream());
			
			// As in doGenericXMLRequest, each reply byte becomes one char, and a failure replaces
			// the text with ERROR.
			while((ch = dis.read()) != -1)
			{
				sReturn += (char)ch;
			}																
		}
		catch(Exception ex)
		{
			Log.i("Web", "Connection error");
			sReturn = "ERROR";
		}
		finally
		{
			if(dis != null)
			{
				try
				{
					dis.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(dos != null)
			{
				try
				{
					dos.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		
		try
		{
			Log.i("Server returned", sReturn);								
			return sReturn;
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	/**
	 * Sends the point files at indexes 0 to 29 from GPSLogbooks.pc in one BulkUpdate request to
	 * configuration.sURL and returns the reply, or ERROR.
	 */
	public static String doBulkUpdate(String phoneID)
	{
		String sReturn = "";
		String sHeader = "XML=<BulkUpdate>" + 
	                					"<AppID>GPSLogbooks</AppID>" +
	                					"<PhoneID>" + phoneID + "</PhoneID>";
			
		URL url = null;
		HttpURLConnection hc;
		DataInputStream dis = null;
		OutputStream dos = null;
		// Keeps the thirty files open between the length pass and the copy pass so both passes see
		// the same files; if opening stops early the remaining slots stay null, and the finally
		// block skips them.
		FileInputStream inputStream[] = new FileInputStream[30];
		try
		{
			url = new URL(configuration.sURL);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if(url == null)
		{
			sReturn = "ERROR";
			return sReturn;
		}		
		try
		{
			Log.i("Web", "Creating Connection");
			hc = (HttpURLConnection)url.openConnection();
			Log.i("Web", "Allowing Input");
			hc.setDoInput(true);
			Log.i("Web", "Allowing Output");
			hc.setDoOutput(true);
			Log.i("Web", "Setting Method to POST");
			hc.setRequestMethod("POST");
			
			//Write out our data headers
			byte[] bHeader = sHeader.getBytes("UTF8");
			byte[] bFooter = "</BulkUpdate>".getBytes("UTF8");
			
			
			Log.i("Web", "Setting request type");
			hc.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
			
			//Append the file to our output stream
			int totalBytes = 0;
			Log.i("Web", "Setting File Stream");
			
			//We want to do a bulk update for 30 items so lets :) hard code this in 
			//The points stay in the cache until the server has answered
			for(int x = 0; x < 30;x++)
			{
				// If opening any of the thirty files throws, no body is written and the method
				// returns ERROR.
				inputStream[x] = new FileInputStream(GPSLogbooks.pc.getPointFile(x));
				totalBytes += inputStream[x].getChannel().size(); 
			}
			Log.i("Web", "Setting content length to " + String.valueOf(totalBytes) + " bytes");
			// For example, thirty 50-byte files give 1500, plus the header bytes and the 13 bytes
			// of the footer.
			hc.setRequestProperty("Content-Length",String.valueOf(totalBytes + bHeader.length + bFooter.length));
			Log.i("Web", "Getting Web Output Stream");
			dos = hc.getOutputStream();
			dos.write(bHeader);						
			byte[] buffer = new byte[1];
			
			Log.i("Web", "Writing File Contents");
			for(int z = 0; z < 30; z++)
			{
				Log.i("Web", "Writing Point File " + String.valueOf(z));
				// Copies one byte per read until the file's channel size is reached, so each file
				// is sent whole and in index order.
				for(int x = 0; x < inputStream[z].getChannel().size(); x++)
				{
					inputStream[z].read(buffer, 0, 1);
					dos.write(buffer);
				}
			}
			
			dos.write(bFooter);
			
			int ch;
			
			Log.i("Web", "Closing File");
			//Close all our connections to the point files.
			for(int x = 0; x < 30;x++)
			{
				// The finally block closes these streams again, which a FileInputStream tolerates.
				inputStream[x].close();
			}
			
			Log.i("Web", "Getting Input Stream");
			dis = new DataInputStream(hc.getInputStream());
			
			Log.i("Web", "Reading Response");
			while((ch = dis.read()) != -1)
			{
				sReturn += (char)ch;
			}																
			
			//The server has the points now, so they leave the cache
			for(int x = 0; x < 30;x++)
			{
				// Runs only after the whole reply was read without an exception, whatever the
				// reply says, so a failed upload leaves the thirty points in place for a later
				// call.
				GPSLogbooks.pc.removeOldestPoint();
			}
		}
		catch(Exception ex)
		{
			// A failure at any step returns ERROR and skips the removal loop above.
			sReturn = "ERROR";
			Log.i("Web", "Connection error");
			Log.i("Web", String.valueOf(ex.getMessage()));
		}
		finally
		{
			//Closes the point files also when the upload fails part way
			for(int x = 0; x < 30;x++)
			{
				try
				{
					if(inputStream[x] != null)
						inputStream[x].close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(dis != null)
			{
				try
				{
					dis.close();
				}
				catch(Exception ex)
				{
					
				}
			}
			if(dos != null)
			{
				try
				{
					dos.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		// These messages are logged after success and failure alike.
		Log.i("Web", "Removing last point");
		Log.i("Web", "Done!");
		Log.i("Server returned", sReturn);
		return sReturn;
	}
}
