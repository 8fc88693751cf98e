/*
 * Checks rules that need no reader: protocol parsing from ATR bytes, version ordering, decoding
 * and editing of working times, and how settings bytes map to listener callbacks.
 * WorkingTimeRanges and AirIdSettings are built with null, so these tests reach only their own
 * parsing, validation and callbacks.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.lanbera.airiddriverandroid.WorkingTimeRanges.DayOfWeek;
import de.lanbera.airiddriverandroid.ota.Version;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsing and comparison rules that connecting, cards, working times and updates rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Takes ints so that byte values above 0x7F can be written as hex literals; each one is cut to
     * its low eight bits.
     */
    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void readProtocolsFollowsTheInterfaceBytes() {
        assertEquals(List.of("T=0"), AirIdCardTerminal.readProtocols(bytes(0x3B, 0x02, 0x14, 0x50)));
        // TA1 skipped, TD1 names T=1 and TD2 names it again
        assertEquals(List.of("T=1"), AirIdCardTerminal.readProtocols(bytes(0x3B, 0x95, 0x13, 0x81, 0x01, 0x80, 0x73)));
        // T0 80 says TD1 follows, TD1 80 names T=0 and announces TD2, and TD2 01 names T=1, so
        // both protocols are listed in that order.
        assertEquals(List.of("T=0", "T=1"), AirIdCardTerminal.readProtocols(bytes(0x3B, 0x80, 0x80, 0x01, 0x01)));
        // T=15 is global bytes, no protocol
        assertEquals(List.of("T=1"), AirIdCardTerminal.readProtocols(bytes(0x3B, 0x80, 0x81, 0x1F, 0x00)));
    }

    @Test
    public void versionsCompareByPartsThenSuffix() {
        assertTrue(new Version("1.2.10").isLaterThan(new Version("1.2.9")));
        // A shorter version that matches the leading parts of a longer one is not later.
        assertFalse(new Version("1.2").isLaterThan(new Version("1.2.1")));
        // When the parts are equal, no suffix ranks above a -rc suffix, and letter suffixes
        // compare so that b is later than a.
        assertTrue(new Version("1.2").isLaterThan(new Version("1.2-rc")));
        assertFalse(new Version("1.2-rc").isLaterThan(new Version("1.2")));
        assertTrue(new Version("1.2b").isLaterThan(new Version("1.2a")));
        // Any version is later than null.
        assertTrue(new Version("1.0").isLaterThan(null));
        assertEquals(0, new Version("2.1.0").compareTo(new Version("2.1.0")));
        // compareTo gives exactly -1 here, not just any negative number.
        assertEquals(-1, new Version("2.0.9").compareTo(new Version("2.1.0")));
    }

    @Test
    public void workingTimesStayWithinTheDay() {
        WorkingTimeRanges ranges = new WorkingTimeRanges(null);
        byte[] wire = new byte[28];
        // The 0xFF fill reads back as unset (0) wherever it is not overwritten, and the 27-byte
        // input tried below is refused.
        java.util.Arrays.fill(wire, (byte) 0xFF);
        wire[0] = 0x05; // Monday start 1440, the end of the day
        // 0x05A0 is read high byte first: 5*256+160 = 1440.
        wire[1] = (byte) 0xA0;
        assertTrue(ranges.parse(wire));
        assertEquals(1440, ranges.getStart(DayOfWeek.Monday));
        assertEquals(0, ranges.getEnd(DayOfWeek.Monday)); // unset
        wire[1] = (byte) 0xA1; // 1441
        // 1441 is past the end of the day, so parse fails and keeps the earlier values instead of
        // applying only part of the input.
        assertFalse(ranges.parse(wire));
        assertEquals(1440, ranges.getStart(DayOfWeek.Monday));
        assertFalse(ranges.parse(new byte[27]));

        WorkingTimeRanges.Editor editor = ranges.edit();
        // Hours must be 0..23 and minutes 0..59, so 24:00 and 8:60 throw as soon as they are set.
        assertThrows(IllegalArgumentException.class, () -> editor.setStart(DayOfWeek.Friday, 24, 0));
        assertThrows(IllegalArgumentException.class, () -> editor.setEnd(DayOfWeek.Friday, 8, 60));
        editor.setStart(DayOfWeek.Friday, 9, 0);
        editor.setEnd(DayOfWeek.Friday, 8, 0);
        // A start after its end is caught only at commit, which throws and leaves the ranges
        // unchanged.
        assertThrows(IllegalStateException.class, editor::commit);
        assertEquals(0, ranges.getStart(DayOfWeek.Friday));
    }

    @Test
    public void acceptedUsbLedsAndEncryptionSettingsReachTheListener() throws Exception {
        AirIdSettings settings = new AirIdSettings(null);
        Set<String> heard = ConcurrentHashMap.newKeySet();
        // Counts down once per callback, and the test waits with a timeout until all three have
        // come.
        CountDownLatch all = new CountDownLatch(3);
        settings.setListener((AirIdSettings.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AirIdSettings.Listener.class}, (proxy, method, args) -> {
                    heard.add(method.getName() + " " + args[0]);
                    all.countDown();
                    return null;
                }));
        // Each id and byte pair is accepted; the set checked below fixes which callback and value
        // each pair produces.
        assertTrue(settings.accept((byte) 9, (byte) 1));
        assertTrue(settings.accept((byte) 10, (byte) 0));
        assertTrue(settings.accept((byte) 7, (byte) 1));
        assertTrue(all.await(10, TimeUnit.SECONDS));
        assertEquals(Set.of("onUSBSettingChanged Auto", "onLEDsSettingChanged Disabled", "onEncryptionChanged AES256"), heard);
    }
}
