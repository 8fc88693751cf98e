/*
 * Reads a card from start to finish. It finds the AirID terminal in Discovery mode, waits for the
 * connection, inserts a card into StandInReader and connects with any protocol. It then selects an
 * applet and asks for a challenge, removes the card and releases the terminal. A proxy listener
 * keeps only the battery level, and results are printed and then checked against the values
 * StandInReader gives.
 */
package de.lanbera.airiddriverandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardChannel;
import de.lanbera.airiddriverandroid.smartcardio.CardNotPresentException;
import de.lanbera.airiddriverandroid.smartcardio.CommandAPDU;
import de.lanbera.airiddriverandroid.smartcardio.ResponseAPDU;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.reader.StandInDevice;
import stubs.reader.StandInGatt;
import stubs.reader.StandInReader;

/** The README example: a host reads a card through the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInDevice.class, StandInGatt.class})
public class ReadCardExample {
    static final String NAME = "AirID 2 ABC";

    @Test
    public void readCard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInReader reader = StandInReader.install(NAME);
        StandInReader.run(() -> {
            AirIdCardTerminals terminals = (AirIdCardTerminals) TerminalFactory.getInstanceAirId(context).terminals();
            AirIdCardTerminal terminal = terminals.findTerminal(NAME, AirIdCardTerminalScanner.Mode.Discovery).get(10, TimeUnit.SECONDS);
            // Stays -1 until onBatteryLevelChanged arrives, which passes the level as a Short.
            AtomicInteger battery = new AtomicInteger(-1);
            terminal.setTerminalListener((AirIdCardTerminalListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{AirIdCardTerminalListener.class}, (proxy, method, args) -> {
                        if (method.getName().equals("onBatteryLevelChanged")) battery.set((Short) args[0]);
                        return null;
                    }));
            assertTrue(terminal.waitForConnection(15000));
            // Before insertCard, connect must throw CardNotPresentException instead of returning a
            // card.
            assertThrows(CardNotPresentException.class, () -> terminal.connect("*"));
            reader.insertCard();
            assertTrue(terminal.waitForCardPresent(10000));
            Card card = terminal.connect("*");
            // readProtocols lists the protocols named in the ATR's interface bytes.
            System.out.println("ATR " + hex(card.getATR().getBytes()) + ", protocol " + card.getProtocol()
                    + ", protocols " + AirIdCardTerminal.readProtocols(card.getATR().getBytes()));
            CardChannel channel = card.getBasicChannel();
            ResponseAPDU select = channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, StandInReader.APPLET));
            // ne 8 asks for eight bytes, which is checked below as the data length.
            ResponseAPDU challenge = channel.transmit(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8));
            System.out.println("SELECT " + Integer.toHexString(select.getSW()) + ", GET CHALLENGE "
                    + hex(challenge.getData()) + " " + Integer.toHexString(challenge.getSW()));
            System.out.println("battery " + battery.get() + " %, buzzer " + terminal.getSettings().getBuzzerSetting());
            assertEquals(0x9000, select.getSW());
            assertEquals(8, challenge.getData().length);
            // An unknown AID gets 6A82, the ISO 7816 status for file or application not found.
            assertEquals(0x6A82, channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, new byte[]{1, 2, 3, 4, 5})).getSW());
            // 87 is the level StandInReader reports, and by this point the callback has arrived.
            assertEquals(87, battery.get());
            reader.removeCard();
            // After removeCard, waitForCardAbsent must return true within ten seconds, and
            // isCardPresent then reads false.
            assertTrue(terminal.waitForCardAbsent(10000));
            assertFalse(terminal.isCardPresent());
            terminal.release();
            return null;
        });
    }

    // Two uppercase hex digits per byte with no separator, so {0x3B, 0x02} gives 3B02.
    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02X", b));
        return s.toString();
    }
}
