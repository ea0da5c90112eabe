/*
 * Fills one parsedPoint from the text inside lat, lng, alt, speed and heading elements of an XML
 * document fed through a SAX parser. startElement sets a flag for each matching element name,
 * endElement clears it, and characters hands the current text to the setter for every flag that is
 * set. After parsing, the caller reads the filled point with getParsedPoint.
 */
package com.dravaRen.GPSLogbooksBeta;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class viewPointHandler extends DefaultHandler{
	
	//===========================================================
    // Fields
    //===========================================================

    private boolean in_lat = false;
    private boolean in_lng = false;
    private boolean in_alt = false;
    private boolean in_spd = false;
    private boolean in_hdg = false;
    /**
     * A single point is created per handler and filled across the whole document, so a new handler
     * is needed for each document.
     */
    private final parsedPoint pPoint = new parsedPoint();
    
    public parsedPoint getParsedPoint() {
            // Returns the handler's own object, so later parsing with this handler keeps changing
            // what the caller holds.
            return this.pPoint;
    }
    
    //===========================================================
    // Methods
    //===========================================================
    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
    	
    	// Nothing else happens at the end of the document apart from this console print.
    	System.out.println("Breaking here");
    }

    /** Gets be called on opening tags like:
     * <tag>
     * Can provide attribute(s), when xml was like:
     * <tag attribute="attributeValue">*/
    @Override
    public void startElement(String namespaceURI, String localName,
                    String qName, Attributes atts) throws SAXException {
            // These are separate ifs with exact, case-sensitive matches on localName, and "speed"
            // and "heading" drive in_spd and in_hdg.
            if (localName.equals("lat")) {
                    this.in_lat = true;
            }
            if (localName.equals("lng")) {
                this.in_lng = true;
        }
            if (localName.equals("alt")) {
                this.in_alt = true;
        }
            if (localName.equals("speed")) {
                this.in_spd = true;
        }
            if (localName.equals("heading")) {
                this.in_hdg = true;
        }
    }

    /** Gets be called on closing tags like:
     * </tag> */
    @Override
    public void endElement(String namespaceURI, String localName, String qName)
                    {
            // Clearing the flag on the closing tag keeps whitespace and text between elements from
            // reaching any setter.
            if (localName.equals("lat")) {
                    this.in_lat = false;
            }
            if (localName.equals("lng")) {
                this.in_lng = false;
        }
            if (localName.equals("alt")) {
                    this.in_alt = false;
            }
            if (localName.equals("speed")) {
                    this.in_spd = false;
            }
            if (localName.equals("heading")) {
                    this.in_hdg = false;
            }
    }

    /** Gets be called on the following structure:
     * <tag>characters</tag> */
    @Override
    public void characters(char ch[], int start, int length) {
            
    	// SAX may split one element's text across several calls, for example "45.12" arriving as
    	// "45." and then "12". Each piece is passed to the setter on its own.
    	String value = new String(ch, start, length);
    	
            // The flags are checked independently, so text inside nested matching elements such as
            // lat inside alt goes to both setters.
            if (this.in_lat) {
            
                    this.pPoint.setLatitude(value);
                    
            }
            
            if (this.in_lng) {
                
                this.pPoint.setLongitude(value);
                
            }
            
            if (this.in_alt) {
            	
            	// The raw altitude text is logged under the "Altitude" tag before it is stored.
            	Log.i("Altitude",value);
                    this.pPoint.setAltitude(value);
                    
            }
            
            if (this.in_spd) {
                
                this.pPoint.setSpeed(value);
                
            }
            
             if (this.in_hdg) {
                
                this.pPoint.setHeading(value);
                
            }
            
          
            
    }
    
}
