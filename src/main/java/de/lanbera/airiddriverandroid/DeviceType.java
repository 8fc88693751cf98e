/*
 * Maps a string to a device family by testing regular expressions in declaration order and
 * returning the first match. Unknown is the catch-all.
 */
package de.lanbera.airiddriverandroid;

import androidx.annotation.NonNull;

import java.util.regex.Pattern;

public enum DeviceType {

	GoID("GoID", "^00\\d{8}?$"),
	AirIDMini("AirID Mini", "^7\\d{9}?$"),
	AirIDMicro("AirID Micro", "^8\\d{9}?$"),
	AirIDClassic("AirID", "^\\d{10}?$"),
	AirIDTwoClassic("AirID2 Classic","^AID2.*"),
	AirIDTwo("AirID2", "^A2XX.*"),
	AirIDTwoMini("AirID2 Mini", "^A2MX.*"),
	OneKeyIDTwo("OneKey ID 2", "^OID2.*"),
	Unknown("Unknown", ".*");

	@NonNull
	private final String label;
	@NonNull
	private final Pattern pattern;

	DeviceType(@NonNull String label, @NonNull String regex) {
		this.label = label;
		this.pattern = Pattern.compile(regex);
	}

	@NonNull
	static DeviceType detect(@NonNull String sn) {
		// Order matters: AirIDClassic's ten-digit pattern would also match GoID, AirIDMini and
		// AirIDMicro strings, so those come first. For example, "7123456789" yields AirIDMini.
		for(DeviceType device : values()) {
			if (device.pattern.matcher(sn).matches()) {
				return device;
			}
		}
		return Unknown;
	}

	@NonNull
	@Override
	public String toString() {
		return label;
	}

}
