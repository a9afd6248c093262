package velbetor.lib;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * XML counterpart of JSONFeedParser, sharing its value lists (dataString, dataInteger, ...) and
 * hooks: every element inside the root element is offered to checkTag; when that returns 0 or
 * more the element's text goes to start and then its name to end. Elements checkTag refuses are
 * walked through, so their children are still offered.
 */
public abstract class xmlFeedParser extends JSONFeedParser {
	/**
	 * Parses an XML text, for example
	 * {@code <DCIM><file><name>/SD/A.MOV</name><size>10</size></file><amount>1</amount></DCIM>}
	 * with rootTag "DCIM". Elements outside the root are ignored; an error ends the parse after
	 * logging, keeping what was handed over so far.
	 */
	public void parse(String xml, String rootTag) {
		// Runs before the parse, so a text that fails at once still leaves the parser in its
		// just-initialised state.
		init();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// -1 while outside the root element; inside, it holds the depth the root's start tag
			// reported.
			int rootDepth = -1;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if (rootDepth < 0) {
						if (name.equals(rootTag))
							rootDepth = parser.getDepth();
					} else {
						// nextText accepts only text content, so an element taken here that has
						// child elements throws and ends the parse.
						int tag_type = checkTag(name);
						if (tag_type >= 0) {
							// nextText leaves the parser on this element's end tag
							start(tag_type, name, parser.nextText().trim());
							end(name);
						}
					}
				} else if (event == XmlPullParser.END_TAG && parser.getDepth() == rootDepth) {
					rootDepth = -1;
				}
			}
		} catch (Exception e) {
			Log.e("err", "XML parse error in xmlFeedParser.parse: " + e);
		}
	}
}
