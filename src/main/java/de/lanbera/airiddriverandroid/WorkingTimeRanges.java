/*
 * Holds a start and end minute-of-day for each of seven days, and converts it to and from a
 * 28-byte block exchanged with the terminal. parse loads bytes from the terminal into data. An
 * Editor collects changes, merges them with the current values on commit, replaces data and pushes
 * it through SetWorkingTimeRanges. An unset entry is -1 in memory and two 0xFF bytes on the wire.
 */
package de.lanbera.airiddriverandroid;

import androidx.annotation.NonNull;

import app.protocol.RpcMethod;
import app.protocol.RpcResponse;
import app.protocol.RpcStatus;

import de.lanbera.airiddriverandroid.logger.LogUtil;

public class WorkingTimeRanges {
	@NonNull private static final String TAG = "WorkingTimeRanges";
	@NonNull
	private final AirIdCardTerminal terminal;
	/**
	 * The row is DayOfWeek.ordinal(), column 0 is the start and column 1 the end, each in minutes
	 * since midnight or -1 when unset.
	 */
	@NonNull
	private int[][] data = new int[][] {
			{ -1, -1 },
			{ -1, -1 },
			{ -1, -1 },
			{ -1, -1 },
			{ -1, -1 },
			{ -1, -1 },
			{ -1, -1 },
	};

	protected WorkingTimeRanges(@NonNull AirIdCardTerminal terminal) {
		this.terminal = terminal;
	}

	@NonNull
	private byte[] toData() {
		// Each day takes four bytes: the start, then the end, each high byte first. For example,
		// Tuesday end 17:30 (1050 minutes) goes to bytes 6 and 7 as 4 and 26.
		byte[] bytes = new byte[28];

		for(int day = 0; day < 7; day++) {
			for (int set = 0; set < 2; set++) {
				if (data[day][set] == -1) {
					bytes[day * 4 + set * 2] = -1;
					bytes[day * 4 + set * 2 + 1] = -1;
				} else {
					bytes[day * 4 + set * 2] = (byte) (data[day][set] / 256);
					bytes[day * 4 + set * 2 + 1] = (byte) (data[day][set] % 256);
				}
			}
		}

		return bytes;
	}

	private boolean update() {
		RpcResponse response;

		if ((response = terminal.sendCommand(RpcMethod.SetWorkingTimeRanges, toData())) != null && response.status == RpcStatus.Success) {
			return true;
		} else {
			LogUtil.logger.error(TAG, "update", "N/A", "N/A", "failed to set workingtimeranges: " + (response == null ? "null" : response.status));
			return false;
		}
	}

	protected boolean parse(@NonNull byte[] bytes) {
		// Parsing fills a fresh array, so a wrong length or a bad value leaves the current data
		// untouched.
		if (bytes.length != 28) return false;

		int[][] parsed = new int[7][2];

		for(int day = 0; day < 7; day++) {
			for (int set = 0; set < 2; set++) {
				parsed[day][set] = (bytes[day * 4 + set * 2] & 0xFF) * 256 + (bytes[day * 4 + set * 2 + 1] & 0xFF);
				if (parsed[day][set] == 65535) parsed[day][set] = -1;
				// The accepted range is 0 to 1440; 65535 has already become -1 by this point.
				if (parsed[day][set] > 1440) {
					LogUtil.logger.error(TAG, "parse", "N/A", "N/A", "parsed invalid value for " + day + " " + parsed[day][set]);
					return false;
				}
			}
		}

		this.data = parsed;
		return true;
	}

	public int getStart(@NonNull DayOfWeek day) {
		// An unset entry is reported as 0, the same value as midnight.
		return data[day.ordinal()][0] == -1 ? 0 : data[day.ordinal()][0];
	}

	public int getEnd(@NonNull DayOfWeek day) {
		return data[day.ordinal()][1] == -1 ? 0 : data[day.ordinal()][1];
	}

	@NonNull
	public Editor edit() {
		return new Editor();
	}

	public enum DayOfWeek { Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, Sunday }

	public class Editor {
		@NonNull
		final int[][] values = new int[][] { {-1, -1}, { -1, -1 }, { -1, -1}, { -1, -1}, {-1, -1}, {-1, -1}, {-1, -1} };

		public void setStart(@NonNull DayOfWeek d, int hour, int minute) {
			setValue(d, false, hour, minute);
		}

		public void setEnd(@NonNull DayOfWeek d, int hour, int minute) {
			setValue(d ,true, hour, minute);
		}

		private void setValue(@NonNull DayOfWeek d, boolean end, int hour, int minute) {
			// Stored as minutes since midnight; for example, 8:30 becomes 510.
			if (hour < 0 || hour >= 24 || minute < 0 || minute >= 60) throw new IllegalArgumentException();
			values[d.ordinal()][end ? 1 : 0] = hour * 60 + minute;
		}

		public boolean commit() {
			for(DayOfWeek d : DayOfWeek.values()) {
				for(int i = 0; i < 2; i++) {
					if (values[d.ordinal()][i] == -1) values[d.ordinal()][i] = data[d.ordinal()][i];
				}
				// An end still unset (-1) after merging, with a start set, also throws here. Days
				// checked earlier may already be merged into values, but data is not replaced.
				if (values[d.ordinal()][0] > values[d.ordinal()][1]) throw new IllegalStateException("Stop is before Start on " + d);
			}

			// data is replaced before update runs, so a failed push still keeps the new values
			// locally. The Editor's array becomes data itself, so later setValue calls on the same
			// Editor change data directly.
			data = values;
			return update();
		}
	}

}
