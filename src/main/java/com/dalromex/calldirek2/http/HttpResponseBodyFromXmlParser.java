/*
 * Turns a web-service XML answer into parallel country and number arrays. It walks the pull
 * parser's events and collects every number element, whatever its depth.
 */
package com.dalromex.calldirek2.http;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

import com.jalvatra.util.Log;

/**
 * Reads the XML bodies that the web services answer with.
 */
public class HttpResponseBodyFromXmlParser {

	/**
	 * Parallel lists: the call-through number of countries[i] is numbers[i].
	 */
	public static class CallThruNumberArray {
		public String[] countries;
		public String[] numbers;
	}

	/**
	 * Reads each &lt;number country="..."&gt;number&lt;/number&gt; element. A body that does not
	 * parse gives what was read before the fault.
	 */
	public CallThruNumberArray parseCallThruNumbersFromXml(String xml) {
		List<String> countries = new ArrayList<String>();
		List<String> numbers = new ArrayList<String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			// Loops until END_DOCUMENT; other tags and text are passed over, so only number
			// elements add entries.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "number".equals(parser.getName())) {
					// The attribute must be read before nextText, which moves the parser past the
					// start tag; a missing attribute gives null.
					String country = parser.getAttributeValue(null, "country");
					numbers.add(parser.nextText());
					// Both adds come after nextText, so if it throws neither list grows and the
					// two arrays keep the same length.
					countries.add(country);
				}
			}
		} catch (Exception e) {
			// A null or broken body ends up here, and the arrays built below hold only the
			// elements read so far, possibly none.
			Log.w("Call-through numbers could not be read", e);
		}
		CallThruNumberArray result = new CallThruNumberArray();
		result.countries = countries.toArray(new String[countries.size()]);
		result.numbers = numbers.toArray(new String[numbers.size()]);
		return result;
	}

}
