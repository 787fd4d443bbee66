/*
 * Downloads promo catalog XML over HTTP and collects app entries into four parallel public lists
 * through SAX callbacks. startElement copies the attributes of each app or oneApp element into
 * fields, using "" for missing ones. endElement then either appends the app to the lists or skips
 * it when its market link contains this app's package name. parseXML runs two parses with this
 * handler, logs and swallows each failure, and throws only when no app row was kept. Callers read
 * the lists after parseXML returns.
 */
package com.caldevo.color.effects.photo.editor.promotion;

import android.content.Context;
import android.util.Log;

import com.caldevo.color.effects.photo.editor.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class PromoWallParser extends DefaultHandler {
	
	final String SERVER_ADDRESS_PREFIX = "http://promo.example/content/catalog/";
	
	String serverXMLLocation;
	String oneAppPromoLocation;
	
	/**
	 * One entry per kept app, at the same index in all four lists; sizeOfLists counts the entries.
	 */
	public ArrayList<String> appTitles;
	public ArrayList<String> appCategories;
	public ArrayList<String> appIconLinks;
	public ArrayList<String> appMarketLinks;
	String title;
	String icon;
	String marketLink;
	String category;
	
	public String onePromoGraphic;
	public String oneTitle;
	public String oneMarketLink;
	
	/**
	 * Set to true when an app entry pointing at this app's own package is skipped.
	 */
	boolean samePackageNameFound;
	public int oneAppExists;
	
	Context context;
	
	public int sizeOfLists;
	
	public PromoWallParser(Context context) {
		serverXMLLocation = "";
		oneAppPromoLocation = "";
		
		appTitles = new ArrayList<String>();
		appCategories = new ArrayList<String>();
		appIconLinks = new ArrayList<String>();
		appMarketLinks = new ArrayList<String>();
		samePackageNameFound = false;
		oneAppExists = 0;
		sizeOfLists = 0;
		
		this.context = context;
		
		// Built as prefix + directory resource + File.separator + file resource. For example,
		// directory "d" and file "f.xml" give the prefix followed by "d/f.xml".
		serverXMLLocation = SERVER_ADDRESS_PREFIX + context.getString(R.string.cross_promotion_directory) + File.separator + context.getString(R.string.cross_promotion_xml);
		oneAppPromoLocation = "";
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (qName.equalsIgnoreCase("app")) {
			icon = (attributes.getValue("gameIconLink") != null) ? attributes.getValue("gameIconLink") : "";				
			marketLink = (attributes.getValue("googlePlayLink") != null) ? attributes.getValue("googlePlayLink") : "";
			category = (attributes.getValue("template") != null) ? attributes.getValue("template") : "";
			title = (attributes.getValue("title") != null) ? attributes.getValue("title") : "";
		}
		if (qName.equalsIgnoreCase("oneApp")) {			
			onePromoGraphic = (attributes.getValue("promoGraphic") != null) ? attributes.getValue("promoGraphic") : "";
			oneMarketLink = (attributes.getValue("googlePlayLink") != null) ? attributes.getValue("googlePlayLink") : "";
			oneTitle = (attributes.getValue("title") != null) ? attributes.getValue("title") : "";
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (qName.equalsIgnoreCase("app")) {
			// Case-insensitive substring test. With package com.x, a link containing "id=com.x" is
			// skipped, and so is one containing "com.x.pro".
			if (marketLink.toLowerCase().contains(context.getPackageName().toLowerCase())) {
				samePackageNameFound = true;
			} else {
				appTitles.add(title);
				appIconLinks.add(icon);
				appMarketLinks.add(marketLink);
				appCategories.add(category);	
				sizeOfLists++;			
			}
		} else if (qName.equalsIgnoreCase("oneApp")) {
			// oneAppExists becomes 1 only for a oneApp link that does not contain this package. A
			// later oneApp element overwrites the earlier result.
			if (oneMarketLink.toLowerCase().contains(context.getPackageName().toLowerCase())) {
				oneAppExists = 0;				
			} else {
				oneAppExists = 1;			
			}
		}
	}
	
	/**
	 * Synchronized because a parse writes the handler's shared fields and lists.
	 */
	public synchronized void parseXML() throws Exception {
				
		SAXParserFactory saxFactory = SAXParserFactory.newInstance();
		SAXParser parser = saxFactory.newSAXParser();
		// ParserAdapter wraps the SAX1 parser so that this handler receives SAX2 startElement and
		// endElement calls with qName.
		ParserAdapter pa = new ParserAdapter(parser.getParser());
		pa.setContentHandler(this);
		InputSource stream;
		// try-with-resources closes the stream. A failure is only logged, so a failed catalog read
		// shows up later as sizeOfLists == 0.
		try (InputStream in = (new URL(serverXMLLocation)).openStream()) {
			stream = new InputSource(in);
			stream.setEncoding("UTF-8");
			pa.parse(stream);
			Log.v("WALL_TEST", "try 1");
		} catch (Exception e) {		
			Log.v("WALL_TEST", "catch 1, "+e.toString());
		}
		try (InputStream in = (new URL(oneAppPromoLocation)).openStream()) {
			stream = new InputSource(in);
			stream.setEncoding("UTF-8");
			pa.parse(stream);
			Log.v("WALL_TEST", "try 2");
		} catch (Exception e) {	
			Log.v("WALL_TEST", "catch 2, "+e.toString());
			// A failure of the second source clears oneAppExists, even if the first parse had set
			// it.
			oneAppExists = 0;
		}
		
		// This throw is the only failure signal the caller sees.
		if (sizeOfLists == 0) {
			Log.v("WALL_TEST", "sizeOfLists == 0");
			throw new Exception();
		}		
	}
}
