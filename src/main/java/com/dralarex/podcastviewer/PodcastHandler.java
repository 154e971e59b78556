/*
 * Reads a podcast RSS feed as a SAX handler and stores each episode through the feeds content
 * provider. Start and end events raise and clear one flag per element inside an item, characters
 * appends text to the matching buffer, and the enclosure URL comes from an attribute. When an item
 * ends, its title is looked up; unknown titles are inserted, and the ProgressUpdater hears of
 * every handled item and can cancel the parse by returning true. Buffers are cleared after every
 * item, so no text carries over.
 */
package com.dralarex.podcastviewer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PodcastHandler extends DefaultHandler {
	/**
	 * Each flag is true only between an element's start and end; characters reads them to pick a
	 * buffer.
	 */
	private boolean in_channelTag = false;
	private boolean in_itemTag = false;
	private boolean in_titleTag = false;
	private boolean in_descTag = false;
	private boolean in_dateTag = false;
	private boolean in_durationTag = false;
	private boolean in_subtitleTag = false;
	private boolean in_urlTag = false;
	
	/**
	 * SAX may split one element's text over several characters calls, so text is appended rather
	 * than assigned.
	 */
	private String titleBuffer = "";
	private String descBuffer = "";
	private String dateBuffer="";
	private String durationBuffer ="";
	private String subtitleBuffer ="";
	private String urlBuffer = "";
	private String IDBuffer="";
	
	/**
	 * When isSearching is true, only the item whose title equals searchID is stored or reported.
	 */
	private String searchID="";
	private boolean isSearching = false;
	
	Context mContext = null;
	ProgressUpdater mUpdater = null;
	
	
	/**
	 * The context supplies the content resolver; the updater receives progress and decides on
	 * cancellation.
	 */
	PodcastHandler(Context c, ProgressUpdater m)
	{
		mContext = c;
		mUpdater = m;
	}
	
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		if (localName.equals("channel"))
		{
			in_channelTag = true;
		}
		else if (localName.equals("item"))
		{
		    in_itemTag = true;
		}
		// Child elements outside an item, such as the channel's own title, are ignored.
		if (in_itemTag == true)
		{
			if (localName.equals("title"))
			{
				in_titleTag = true;
			}
			else if (localName.equals("description"))
			{
				in_descTag = true;
			}
			else if (localName.equals("pubDate"))
			{
				in_dateTag = true;
			}
			else if (localName.equals("duration"))
			{
				in_durationTag = true;
			}
			else if (localName.equals("subtitle"))
			{
				in_subtitleTag = true;
			}
			else if(localName.equals("enclosure"))
			{
				// The URL is an attribute of enclosure, not text; getValue returns null if it is
				// absent.
				urlBuffer = atts.getValue("url");
				in_urlTag = true;
			}
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		if (localName.equals("channel"))
		{
			in_channelTag = false;
		}
		else if (localName.equals("item"))
		{
			in_itemTag = false;
			// Items that fail the search filter skip the database but still have their buffers
			// cleared below.
			if(isSearching == false || (isSearching == true && titleBuffer.equals(searchID)))
			{			
				// remember to keep querys columns and row counts cursor in sync
				Cursor num = mContext.getContentResolver().query(FeedsContentProvider.CONTENT_URI,
						new String[] {"_id"},
						"itemtitle = ? ",
						new String[] {titleBuffer},
						null);
				
				// Found items == 0 == data not loaded from db
				if(num.getCount() == 0){
	
					// Found items == 0, insert new item
					ContentValues initialValues = new ContentValues();
					
					initialValues.put("itemtitle", titleBuffer);
					initialValues.put("itemurl", urlBuffer);
					initialValues.put("itemdesc", descBuffer);
					initialValues.put("subtitle", subtitleBuffer);
					// A date that fails to parse is logged and the pubdate column is left out of
					// the row.
					SimpleDateFormat format = new SimpleDateFormat ("EEE, dd MMM yyyyy HH:mm:ss z", Locale.US);
					Date convertedDate = null;
					
					try {
						convertedDate = format.parse(dateBuffer); 
					} catch (ParseException e) {
						Log.e("TVGP", e.toString());
					}

					if (convertedDate != null) {
						// Stored as a string of epoch milliseconds.
						initialValues.put("pubdate", "" + convertedDate.getTime());
					}
					mContext.getContentResolver().insert(FeedsContentProvider.CONTENT_URI, initialValues);
									
					// Check if we are to abort the parsing
					if(mUpdater.itemLoaded(true)){
						num.close();
						throw new SAXException("Canceled parse");
					}
										  									
				} else {
					// Found item from db
					
					if(mUpdater.itemLoaded(false)){
						num.close();
						throw new SAXException("Canceled parse");
					}
				}
				
				// Clean up
				num.close();
			}
			
			// Cleared at every item end so the next item starts from empty buffers.
			titleBuffer = "";
			descBuffer = "";
			dateBuffer="";
			durationBuffer="";
			subtitleBuffer="";
			urlBuffer = "";
			IDBuffer ="";
		}
		// Runs after the item block, so an item's own end tag leaves these flags alone.
		if (in_itemTag == true)
		{
			if (localName.equals("title"))
			{
				in_titleTag = false;
			}
			else if (localName.equals("description"))
			{
				in_descTag = false;
			}
			else if (localName.equals("pubDate"))
			{
				in_dateTag = false;
			}
			else if (localName.equals("subtitle"))
			{
				in_subtitleTag = false;
			}
			else if (localName.equals("duration"))
			{
				in_durationTag = false;
			}
			else if (localName.equals("enclosure"))
			{
				in_urlTag = false;
			}	
		}
	}
	
	public void characters(char[] ch, int start, int length)
	{
		// Text outside items, and text in enclosure or unknown elements, is dropped.
		if (in_itemTag == true)
		{
			if (in_titleTag == true)
			{
				titleBuffer += new String(ch, start, length);
			}
			else if (in_descTag == true)
			{
				descBuffer += new String(ch, start, length);
			}
			else if (in_dateTag == true)
			{
				dateBuffer += new String(ch,start,length);
			}
			else if (in_subtitleTag == true)
			{
				subtitleBuffer += new String(ch,start,length);
			}
			else if (in_durationTag == true)
			{
				durationBuffer += new String(ch,start,length);
			}
		}
	}

}
