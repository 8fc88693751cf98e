/*
 * Maps the card status byte from the device to a status, and any value outside the table to
 * Unknown.
 */
package de.lanbera.airiddriverandroid;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.lanbera.airiddriverandroid.logger.LogUtil;

public enum CardStatus
{
	Unknown	(null),
	Out		(0x01),
	UnknownIn(0x02),
	KnownIn	(0x06);

	private static final String TAG = CardStatus.class.getSimpleName();
	@Nullable
	private final Byte value;

	CardStatus(@Nullable Integer value)
	{
		this.value = value != null ? value.byteValue() : null;
	}

	@NonNull
	public static CardStatus parse(byte value)
	{
		for (CardStatus status : values())
		{
			// Unknown has no byte, so it is never matched here and is returned only by the
			// fallback; for example, 0x06 gives KnownIn and 0x03 gives Unknown.
			if (status.value != null && status.value == value)
				return status;
		}
		LogUtil.logger.error(TAG, "parse", "N/A", "N/A", "unknown value: " + value);
		return Unknown;
	}

	public boolean isPresent()
	{
		// Only KnownIn counts as present, so UnknownIn returns false.
		return this == KnownIn;
	}
}
