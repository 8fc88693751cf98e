/*
 * Describes one over-the-air update package: the constructor reads an XML manifest from a map of
 * file names to bytes, keeps its version and five regular expressions, then looks up the binary
 * image in the same map. matches tests a device's bootloader, firmware, hardware, serial and a
 * method string against those patterns. compareTo orders manifests by version, then by how
 * specific their patterns are. All fields are set during construction, so the getters and matches
 * rely on a finished constructor.
 */
package de.lanbera.airiddriverandroid.ota;

import android.util.Log;
import android.util.Xml;

import de.lanbera.airiddriverandroid.DeviceDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class OtaManifest implements Comparable<OtaManifest> {

    private static final String TAG = OtaManifest.class.getSimpleName();

    private String fileName;
    /**
     * Default used when the manifest has no version element.
     */
    private Version version = new Version();
    private byte[] data;
    /**
     * Each pattern defaults to ".*", which matches any string, so a property missing from the
     * manifest places no limit on devices; compareTo treats exactly this text as the wildcard.
     */
    private Pattern hardwarePattern = Pattern.compile(".*");
    private Pattern bootloaderPattern = Pattern.compile(".*");
    private Pattern firmwarePattern = Pattern.compile(".*");
    private Pattern serialPattern = Pattern.compile(".*");
    private Pattern methodPattern = Pattern.compile(".*");
    /**
     * Key of the binary in the map; while null, loadBinary derives the key from the manifest file
     * name.
     */
    private String fileId = null;

    /**
     * Uses fileId if the manifest gave one, else the manifest name with ".xml" replaced by ".bin",
     * e.g. "fw/a.xml" becomes "fw/a.bin"; a missing key is only logged and leaves data null.
     */
    private void loadBinary(Map<String, byte[]> files) {

        String binaryFilePath;

        if (fileId == null) {
            binaryFilePath = fileName.replaceAll("\\.xml", ".bin");
        } else {
            binaryFilePath = fileId;
        }

        if (!files.containsKey(binaryFilePath)) {
            Log.i(TAG, "File '" + binaryFilePath + "' not found!");
        }

        data = files.get(binaryFilePath);
    }

    /**
     * Walks the pull-parser events once, keeping a stack of open tag names in path; malformed XML
     * or a pattern text that does not compile ends construction with an exception.
     */
    public OtaManifest(String manifestFilePath, Map<String, byte[]> files) throws Exception {

        fileName = manifestFilePath;

        XmlPullParser xpp = Xml.newPullParser();
        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        InputStream s = new ByteArrayInputStream(files.get(manifestFilePath));
        // A null encoding lets the parser detect the encoding from the document itself.
        xpp.setInput(s, null);
        int eventType = xpp.getEventType();
        List<String> path = new LinkedList<>();
        // txt is the most recent TEXT event and is never cleared, so each end tag uses whatever
        // text came just before it.
        String txt = null;

        while (eventType != XmlPullParser.END_DOCUMENT) {
            String tag = xpp.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    path.add(tag);
                    break;
                case XmlPullParser.TEXT:
                    txt = xpp.getText();
                    break;
                case XmlPullParser.END_TAG:
                    // The closing tag is still on path here, so size 2 means a direct child of the
                    // root, as in <manifest><version>1.2</version></manifest>; tag names are
                    // compared ignoring case.
                    if (path.size() == 2
                            && !tag.equalsIgnoreCase("name")
                            && !tag.equalsIgnoreCase("description")
                            && !tag.equalsIgnoreCase("date")) {

                        if (tag.equalsIgnoreCase("version")) {
                            version = new Version(txt);
                        } else if (tag.equalsIgnoreCase("hardware")) {
                            hardwarePattern = Pattern.compile(txt);
                        } else if (tag.equalsIgnoreCase("serial")) {
                            serialPattern = Pattern.compile(txt);
                        } else if (tag.equalsIgnoreCase("firmware")) {
                            firmwarePattern = Pattern.compile(txt);
                        } else if (tag.equalsIgnoreCase("bootloader")) {
                            bootloaderPattern = Pattern.compile(txt);
                        } else if (tag.equalsIgnoreCase("method")) {
                            methodPattern = Pattern.compile(txt);
                        } else if (tag.equalsIgnoreCase("fileId")) {
                            fileId = txt;
                        }
                    }
                    // Popped only after the check above, which needs the closing tag still
                    // counted.
                    path.remove(path.size() - 1);
                    break;
            }
            eventType = xpp.next();
        }

        // Runs after the whole document is read, since fileId may come after any other child.
        loadBinary(files);
        s.close();
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Null when loadBinary found no entry for the binary key.
     */
    byte[] getData() {
        return data;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Uses find, so a pattern matches any part of the value unless anchored with ^ and $; e.g.
     * "1.2" is found in firmware "v1.2.3". Stops and logs at the first property that fails, and
     * returns true only when all five pass.
     */
    public boolean matches(DeviceDescriptor deviceDescriptor, String method) {

        Matcher m;

        m = bootloaderPattern.matcher(deviceDescriptor.getBootloader());
        if (!m.find()) {
            Log.i(TAG, "Bootloader [" + deviceDescriptor.getBootloader() + "] does not match [" + bootloaderPattern + "]");
            return false;
        }

        m = firmwarePattern.matcher(deviceDescriptor.getFirmware());
        if (!m.find()) {
            Log.i(TAG, "Firmware [" + deviceDescriptor.getFirmware() + "] does not match [" + firmwarePattern + "]");
            return false;
        }

        m = hardwarePattern.matcher(deviceDescriptor.getHardware());
        if (!m.find()) {
            Log.i(TAG, "Hardware [" + deviceDescriptor.getHardware() + "] does not match [" + hardwarePattern + "]");
            return false;
        }

        m = serialPattern.matcher(deviceDescriptor.getSerial());
        if (!m.find()) {
            Log.i(TAG, "Serial [" + deviceDescriptor.getSerial() + "] does not match [" + serialPattern + "]");
            return false;
        }

        m = methodPattern.matcher(method);
        if (!m.find()) {
            Log.i(TAG, "Method [" + method + "] does not match [" + methodPattern + "]");
            return false;
        }

        return true;
    }

    @Override
    public int compareTo(OtaManifest other) {

        int result = version.compareTo(other.version);
        if (result != 0) return result;

        // on equal versions, a specific pattern ranks above the wildcard ".*";
        // patterns that disagree on the order make both manifests compare as equal
        if (!bootloaderPattern.toString().equals(other.bootloaderPattern.toString())) {
            // This first check needs no early return because result is still 0 here; two differing
            // patterns where neither is ".*" leave result unchanged.
            if (bootloaderPattern.toString().equals(".*")) result = -1;
            if (other.bootloaderPattern.toString().equals(".*")) result = 1;
        }

        // Example with equal versions: this has firmware ".*" and hardware "X1", the other
        // firmware "F2" and hardware ".*"; firmware sets result to -1, then the hardware check
        // sees result < 0 and returns 0.
        if (!firmwarePattern.toString().equals(other.firmwarePattern.toString())) {
            if (firmwarePattern.toString().equals(".*")) {
                if (result > 0) return 0;
                result = -1;
            }
            if (other.firmwarePattern.toString().equals(".*")) {
                if (result < 0) return 0;
                result = 1;
            }
        }

        if (!hardwarePattern.toString().equals(other.hardwarePattern.toString())) {
            if (hardwarePattern.toString().equals(".*")) {
                if (result > 0) return 0;
                result = -1;
            }
            if (other.hardwarePattern.toString().equals(".*")) {
                if (result < 0) return 0;
                result = 1;
            }
        }

        if (!serialPattern.toString().equals(other.serialPattern.toString())) {
            if (serialPattern.toString().equals(".*")) {
                if (result > 0) return 0;
                result = -1;
            }
            if (other.serialPattern.toString().equals(".*")) {
                if (result < 0) return 0;
                result = 1;
            }
        }

        if (!methodPattern.toString().equals(other.methodPattern.toString())) {
            if (methodPattern.toString().equals(".*")) {
                if (result > 0) return 0;
                result = -1;
            }
            if (other.methodPattern.toString().equals(".*")) {
                if (result < 0) return 0;
                result = 1;
            }
        }

        // Also 0 when versions tie and no differing pattern pair contains ".*".
        return result;
    }
}
