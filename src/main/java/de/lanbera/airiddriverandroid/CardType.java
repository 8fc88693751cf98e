/*
 * Maps a numeric card type code to a constant with a display label and returns Unknown for any
 * code not in the table.
 */
package de.lanbera.airiddriverandroid;

import androidx.annotation.NonNull;

import de.lanbera.airiddriverandroid.logger.LogUtil;

@Deprecated
public enum CardType
{
	Unknown			(null,	"Unknown"),
	Unsupported		(0,		"Unsupported"),
	CardOS_M3_0		(1,		"S. CardOS M3.0"),
	CardOS_M4_0		(2,		"S. CardOS M4.0"),
	CardOS_M4_01	(3,		"S. CardOS M4.01"),
	CardOS_M4_01A	(4,		"S. CardOS M4.01A"),
	CardOS_M4_2		(5,		"S. CardOS M4.2"),
	CardOS_M4_2B	(6,		"S. CardOS M4.2B"),
	CardOS_M4_2C	(7,		"S. CardOS M4.2C"),
	CardOS_M4_3		(8,		"S. CardOS M4.3"),
	CardOS_M4_3B	(9,		"S. CardOS M4.3B"),
	CardOS_M4_4		(10,	"S. CardOS M4.4"),
	Sparkasse		(11,	"Sparkasse"),
	Cyberflex_64K	(12,	"A. Cyberflex 64K"),
	Starcos_3_0		(13,	"Starcos 3.0"),
	Starcos_3_2		(14,	"Starcos 3.2");

	private static final String TAG = CardType.class.getSimpleName();
	private final Short value;
	private final String name;

	CardType(Integer value, @NonNull String name)
	{
		// Only Unknown has a null code, so parse can reach it only through the fallback.
		this.value = value != null ? value.shortValue() : null;
		this.name = name;
	}

	public static CardType parse(short value)
	{
		for (CardType status : values())
		{
			// For example, parse(0) gives Unsupported, while parse(15) matches nothing, is logged
			// and gives Unknown.
			if (status.value != null && status.value == value)
				return status;
		}
		LogUtil.logger.error(TAG, "parse", "N/A", "N/A", "unknown value: " + value);
		return Unknown;
	}

	@NonNull @Override public String toString()
	{
		// Returns the label from the table, which can differ from the constant name that name()
		// returns.
		return name;
	}
}
