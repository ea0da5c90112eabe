/*
 * SAX handler that captures the text of the PhoneID and UserName elements in an XML reply.
 * startElement raises a flag for the matching element, characters stores text while that flag is
 * up, and endElement lowers it again, so text elsewhere in the document is ignored. configuration
 * owns one instance, passes it to web.retrievePhoneID and reads getPhoneID and getAnonUser
 * afterwards.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class anonymousUserHandler extends DefaultHandler {
	private String phoneID;
    private String anonUser;
    private boolean in_phID = false;
    private boolean in_anonUser =false;
    
    public anonymousUserHandler() {
        super();
    }
    
    public String getPhoneID() {return phoneID;}
    public String getAnonUser() {return anonUser;}
    public void setPhoneID(String phoneID) {this.phoneID = phoneID;}
    public void setAnonUser(String anonUser) {this.anonUser = anonUser;}
    
    @Override
    public void startDocument() throws SAXException {
    	Log.i("XML Parser", "Break here");
    }

    @Override
    public void endDocument() throws SAXException {
    	System.out.println("Breaking here");
    }
  
    @Override
    public void startElement(String namespaceURI, String localName,              // started element
                             String qName,            // element (with prefix)
                             Attributes atts)         // attributes
                      throws SAXException
    {
    	if (localName.equals("PhoneID")) in_phID = true;
    	if (localName.equals("UserName")) in_anonUser = true;
    }
    
    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // Lowering the flag here keeps whitespace between later elements from overwriting the
        // captured value.
        if (localName.equals("PhoneID")) in_phID = false;
        if (localName.equals("UserName")) in_anonUser = false;
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        // Each call replaces the stored value rather than appending to it.
        String s = new String(ch, start, length);
        if (in_phID) setPhoneID(s);
        if (in_anonUser) setAnonUser(s);
    }
}
