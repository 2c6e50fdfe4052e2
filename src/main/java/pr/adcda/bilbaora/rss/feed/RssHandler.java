/*
 * Builds a Feed from SAX events: each start tag resets the text buffer, character events fill it,
 * and each end tag copies that text into a field of the channel or of the latest item. Once an
 * item has started, currentItem never returns to null, so later channel-level tags are ignored.
 */
package pr.adcda.bilbaora.rss.feed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class RssHandler extends DefaultHandler {
	Feed feed;
	private FeedItem currentItem;
	
	private StringBuilder text;
	
	@Override
	public final void startDocument() {
		feed = new Feed();
	}
	
	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		// The buffer is replaced at every start tag, so a parent's end tag sees only the text
		// after its last child.
		text = new StringBuilder();
		if(qName.equals("item") && (feed != null)) {
			currentItem = new FeedItem();
			currentItem.feed = feed;
			feed.items.add(currentItem);
		}
	}
	
	@Override
	public final void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName) {
		if((feed != null) && (currentItem == null)) {
			try {
				if((qName != null) && qName.length() > 0) {
					if(qName.contains("title"))
						feed.title = text.toString();
					else if(qName.contains("link"))
						feed.link = text.toString();
					else if(qName.contains("descr"))
						feed.description = text.toString();
					else if(qName.contains("lang"))
						feed.language = text.toString();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		else if(currentItem != null) {
			try {
				if(qName.equals("content:encoded"))
					qName = "content";
				
				if(qName.contains("title"))
					currentItem.title = text.toString();
				else if(qName.contains("link"))
					currentItem.link = text.toString();
				else if(qName.contains("descr"))
					currentItem.description = text.toString();
				else if(qName.contains("pub"))
					try {
						// The pattern expects the usual RSS layout of day, date, time and zone
						// with English names; text that does not fit is logged and leaves pubDate
						// unchanged.
						currentItem.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(text.toString());
					} catch (ParseException e) { e.printStackTrace(); }
				else if(qName.contains("content"))
					currentItem.content = text.toString();
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
