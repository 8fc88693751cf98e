/*
 * Decodes the descriptor bytes sent by a device into firmware, hardware, address, serial and other
 * version strings. parse walks length-prefixed sections of key/value entries, formats the address
 * and a five-byte serial as hex, stores each known key in its field and derives the device type
 * from the serial. It returns null as soon as any length runs past the data.
 */
package de.lanbera.airiddriverandroid;

import de.lanbera.airiddriverandroid.logger.LogUtil;

import java.util.Arrays;

public class DeviceDescriptor
{
	private static final String TAG = DeviceDescriptor.class.getSimpleName();

	// keys of the device descriptor entries
	private static final String Firmware = "Firmware";
	/**
	 * Keys are compared exactly and case-sensitively with the decoded entry key; any other key is
	 * only logged.
	 */
	private static final String Hardware = "Hardware";
	private static final String Address = "MAC";
	private static final String Serial = "Serial";
	private static final String Build = "Build";
	private static final String Bootloader = "Bootloader";
	private static final String OTA = "OTA";
	private static final String FIDO = "FIDO";
	private static final String ResidentKeys = "rk";

	private String firmware;
	private String hardware;
	private String address;
	private String serial;
	private String build;
	private String bootloader;
	private DeviceType deviceType;
	/**
	 * These stay null when the descriptor has no such entry, as do the other string fields.
	 */
	private String ota = null;
	private String fido = null;
	private String rk = null;

	/**
	 * Parses sections of entries: [section size]([entry size][key size][key][value size][value])*
	 */
	public static DeviceDescriptor parse(byte[] data)
	{
		// Worked example: for the bytes {8, 7, 3, 'O','T','A', 2, 'v','1'}, the section size 8
		// covers the rest, the entry size is 7, the key size 3 reads "OTA", the value size 2 reads
		// "v1", and k ends 8 past offset, so ota becomes "v1". An empty array gives a descriptor
		// with every field null.
		int offset = 0;
		int length = data.length;
		DeviceDescriptor result = new DeviceDescriptor();

		while (offset < length)
		{
			if (offset + 1 > length)
				return null;
			int sectionSize = data[offset++] & 0xFF;
			if (offset + sectionSize > length)
				return null;

			int k = offset;
			while (k - offset < sectionSize)
			{
				if (k + 1 > length)
					return null;
				// The entry size is only checked against the end of the data; the position is
				// advanced by the key and value sizes instead.
				int entrySize = data[k++] & 0xFF;
				if (k + entrySize > length)
					return null;

				if (k + 1 > length)
					return null;
				int keySize = data[k++] & 0xFF;
				if (k + keySize > length)
					return null;

				String key = new String(Arrays.copyOfRange(data, k, k + keySize));
				k += keySize;

				if (k + 1 > length)
					return null;
				int valueSize = data[k++] & 0xFF;
				if (k + valueSize > length)
					return null;

				String value = "";
				// A serial of exactly five bytes becomes ten lowercase hex digits; a serial of any
				// other length is decoded as text.
				if (key.equals(Serial) && valueSize == 5)
				{
					for (int i = 0; i < valueSize; ++i)
					{
						byte b = data[k + i];
						value += String.format("%02x", b);
					}
				}
				else if (key.equals(Address))
				{
					// Address bytes are read last to first, in uppercase and joined by colons, so
					// 01 02 03 becomes "03:02:01".
					for (int i = valueSize - 1; i >= 0; --i)
					{
						byte b = data[k + i];
						if (!value.isEmpty())
							value += ":";
						value += String.format("%02X", b);
					}
				}
				else
					value = new String(Arrays.copyOfRange(data, k, k + valueSize));
				k += valueSize;

				// When a key appears more than once, the last value wins.
				switch (key)
				{
					case Firmware:
						result.firmware = value;
						break;
					case Hardware:
						result.hardware = value;
						break;
					case Address:
						result.address = value;
						break;
					case Serial:
						result.serial = value;
						// The serial also sets the device type, so a later Serial entry replaces
						// both.
						result.deviceType = DeviceType.detect(value);
						break;
					case Build:
						result.build = value;
						break;
					case Bootloader:
						result.bootloader = value;
						break;
					case OTA:
						result.ota = value;
						break;
					case FIDO:
						result.fido = value;
						break;
					case ResidentKeys:
						result.rk = value;
						break;
					default:
						LogUtil.logger.errorDevice(TAG, "parse", null, "Unknown device descriptor '" + key + "' with value '" + value + "'");
						break;
				}
			}

			// Entries must end exactly on the section boundary; an entry that runs past it makes
			// the whole parse return null.
			if (k - offset != sectionSize)
				return null;
			offset += sectionSize;
		}
		return result;
	}

	/**
	 * Firmware version
	 */
	public String getFirmware()
	{
		return firmware;
	}

	/**
	 * Hardware version
	 */
	public String getHardware()
	{
		return hardware;
	}

	/**
	 * MAC address
	 */
	public String getAddress()
	{
		return address;
	}

	/**
	 * Serial number
	 */
	public String getSerial()
	{
		return serial;
	}

	/**
	 * Build
	 */
	public String getBuild()
	{
		return build;
	}

	public String getBootloader()
	{
		return bootloader;
	}

	public DeviceType getDeviceType()
	{
		return deviceType;
	}

	public String getOTA()
	{
		return ota;
	}

	public String getResidentKeys()
	{
		return rk;
	}

	public String getFIDO()
	{
		return fido;
	}
}
