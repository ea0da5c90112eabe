/*
 * Builds the name list in document order as the parser streams its events. A UserName start opens
 * a buffer, text events append to it while it is open, and the matching end stores the buffered
 * text and closes the buffer.
 */
package com.dravaRen.GPSLogbooksBeta;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;

/**
 * SAX handler that collects the text of each UserName element of the GetTopUsers answer.
 */
public class autoListHandler extends DefaultHandler {
    private final ArrayList<String> namesList = new ArrayList<String>();
    private StringBuilder name = null;

    public ArrayList<String> getNamesList() {return namesList;}

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
                      throws SAXException
    {
    	// Matching on localName relies on a namespace-aware parser, which is what fills in the
    	// local name.
    	if (localName.equals("UserName")) name = new StringBuilder();
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        // An empty UserName element still adds an empty string.
        if (localName.equals("UserName") && name != null) {
        	namesList.add(name.toString());
        	name = null;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may split one element's text across several calls, so the pieces are
        // appended; text outside a UserName is dropped.
        if (name != null) name.append(ch, start, length);
    }
}
