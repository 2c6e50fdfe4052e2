/*
 * Parses an RSS stream with a SAX parser driven by RssHandler and returns the Feed that the
 * handler builds. The stream is closed whether parsing succeeds or throws, and a parser
 * configuration failure is rethrown as a plain SAXException.
 */
package pr.adcda.bilbaora.rss.feed;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class FeedReader {
	public static Feed parse(InputStream stream) throws SAXException, IOException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			// Never load external entities referenced by the document
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Every external entity resolves to empty text, so the parser opens no other
					// source and the entity contributes nothing to the document.
					return new InputSource(new StringReader(""));
				}
			});
			RssHandler handler = new RssHandler();
			InputSource inputSource = new InputSource(stream);
			reader.setContentHandler(handler);
			reader.parse(inputSource);
			return handler.feed;
		} catch (ParserConfigurationException e) {
			throw new SAXException();
		} finally {
			stream.close();
		}
	}
}
