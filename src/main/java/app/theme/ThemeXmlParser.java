/*
 * Turns the theme-list XML into Theme objects with a pull parser, keeping the open theme, layout
 * and element in fields while it walks start tags, text and end tags. The root themes element must
 * carry version 1 before any other start tag is accepted. Parse errors, including a failed version
 * check, are logged and end the walk, so the themes read up to that point are returned. Because
 * the state lives in fields, one instance can hold only one parse at a time.
 */
package app.theme;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import logging.AppLog;

public final class ThemeXmlParser {
	//
	// theme XML parser
	//
	public XmlPullParser  parser = null;
	public ArrayList<Theme>    parsedThemes;
	public Theme               currentTheme;
	public Theme.ThemeLayout   currentLayout;
	public String              currentTag;
	public boolean             versionOk;

	/** create a new theme parser */
	public ThemeXmlParser() {
		try {
			final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(false);
			parser = factory.newPullParser();
		} catch (XmlPullParserException ignored) {}
	}
	
	/** parse complete xml input
	 *  @param input - xml stream
	 *  @return list of parsed themes
	 *  @throws IOException */
	public final ArrayList<Theme> parse(final InputStream input) throws IOException {
		// Reset on each call so an instance can parse again.
		versionOk = false; // xml version invalid
		parsedThemes = new ArrayList<>();
		currentTheme = null;
		currentLayout = null;
		currentTag = null;
		// parser is null when the factory failed, so the result is an empty list.
		if (parser == null) {
			return parsedThemes;
		}
		try {
			parser.setInput(new InputStreamReader(input));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					handleStartTag(parser.getName());
					break;
				case XmlPullParser.END_TAG:
					final String tag = parser.getName();
					// Text after an end tag, such as indentation, belongs to no element.
					currentTag = null;
					// Closing a layout returns text handling to the theme; closing a theme stops
					// anything from being attached until the next theme opens.
					if (tag.equals("theme")) {
						currentTheme = null;
					} else if (tag.equals("layout")) {
						currentLayout = null;
					}
					break;
				case XmlPullParser.TEXT:
					handleText(parser.getText());
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException error) {
			AppLog.log(0, "xml parse error: " + error.getMessage());
		}
		return parsedThemes;
	}
	
	public void handleStartTag(final String tag) throws XmlPullParserException {
		currentTag = tag;
		if (tag.equals("themes")) {
			// version="1" sets this to true; a missing attribute gives parseIntOrZero(null), which
			// is 0, so the check fails.
			versionOk = parseIntOrZero(parser.getAttributeValue(null, "version")) == 1;
		}
		// throw exception if version does not match!
		if (!versionOk) {
			// versionOk is set only by a themes tag, so any tag before it ends parsing; once true,
			// it holds until another themes tag checks again.
			throw new XmlPullParserException("theme-xml version does not match!");
		}
		// start tags inside a layout are not handled here
		if (currentLayout != null) {
			// Tags nested in a layout, such as width and height, only set currentTag for
			// handleText.
			return;
		}
		if (tag.equals("theme")) {
			currentTheme = new Theme(parseIntOrZero(parser.getAttributeValue(null, "id")));
			parsedThemes.add(currentTheme);
		} else {
			if (currentTheme == null) {
				// Tags outside a theme are ignored.
				return;
			}
			switch (tag) {
				case "layout":
					currentLayout = new Theme.ThemeLayout(parseIntOrZero(parser.getAttributeValue(null, "id")));
					currentTheme.layouts.add(currentLayout);
					break;
				case "useNameAsTitle":
					currentTheme.useNameAsTitle = readBooleanAttr("active");
					break;
				case "enableLayouts":
					currentTheme.enableLayouts = readBooleanAttr("active");
					break;
				case "enableDemoMode":
					currentTheme.enableDemoMode = readBooleanAttr("active");
					break;
				case "sharedTheme":
					currentTheme.shared = readBooleanAttr("shared");
					break;
			}
		}
	}
	
	public void handleText(final String text) {
		if (currentTag == null) {
			return;
		}
		// Theme-level tags apply only outside a layout, and layout-level tags only inside one.
		if ((currentLayout == null) && (currentTheme != null)) {
			switch (currentTag) {
				case "name":
					currentTheme.name = text;
					break;
				case "description":
					currentTheme.description = text;
					break;
				case "modifyTime":
					currentTheme.timestamp = new Date(parseSecondsToMs(text));
					break;
				case "createTime":
					new Date(parseSecondsToMs(text)); // creation time is not stored
					break;
			}
		} else if (currentLayout != null) {
			switch (currentTag) {
				case "height":
					currentLayout.height = parseIntOrZero(text);
					break;
				case "width":
					currentLayout.width = parseIntOrZero(text);
					break;
			}
		}
	}
	
	public boolean readBooleanAttr(final String name) {
		final String boolValue = parser.getAttributeValue(null, name);
		// A missing attribute is false; "Yes" lowercases to yes and is true, while "0" is false.
		if (boolValue == null) return false;
		final String boolText = boolValue.toLowerCase();
		return  (boolText.equals("1"))  ||
		        (boolText.equals("yes")) ||
		        (boolText.equals("on")) ||
		        (boolText.equals("true"));
	}
	
	public int parseIntOrZero(final String text) {
		try {
			// Null or non-numeric text, e.g. "12a", gives 0; Integer.parseInt throws
			// NumberFormatException for null as well.
			return Integer.parseInt(text);
		} catch (NumberFormatException error) {
			return 0;
		}
	}
	
	private long parseSecondsToMs(final String text) {
		try {
			// Converts seconds to milliseconds, e.g. "1500" gives 1500000; bad text gives 0, the
			// epoch.
			return Long.parseLong(text) * 1000l;
		} catch (NumberFormatException error) {
			return 0l;
		}
	}
}
