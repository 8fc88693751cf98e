/*
 * Reads an update feed from XML and keeps the download address, byte length, version and signature
 * of its enclosure element. Namespace processing is off, so the prefixed attribute names such as
 * sparkle:version are matched literally as written.
 */
package de.lanbera.airiddriverandroid.ota;

import android.util.Xml;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

class FirmwareUpdate {
    String url = null;
    Integer length = null;
    Version version = null;
    String signature = null;

    public String getUrl() {
        return url;
    }

    public Version getVersion() {
        return version;
    }

    public Integer getLength() {
        return length;
    }

    /**
     * Walks every event to the end of the document, and each enclosure start tag (matched
     * case-insensitively) overwrites the fields, so the last one wins. A missing or non-numeric
     * length attribute makes parseInt throw to the caller. With no enclosure, all fields stay
     * null.
     */
    public static FirmwareUpdate parse(InputStream in) throws Exception {

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);

        FirmwareUpdate result = new FirmwareUpdate();
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if (name.equalsIgnoreCase("enclosure")) {
                        result.url = parser.getAttributeValue(null, "url");
                        result.length = Integer.parseInt(parser.getAttributeValue(null, "length"));
                        result.version = new Version(parser.getAttributeValue(null, "sparkle:version"));
                        result.signature = parser.getAttributeValue(null, "sparkle:edSignature");
                    }
                    break;
            }
            eventType = parser.next();
        }

        return result;
    }
}
