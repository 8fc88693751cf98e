/*
 * Finds card terminals by Bluetooth scanning and keeps one terminal object per device. A scanner
 * made by startScan sends each result through ScanListenerAdapter, which looks up or creates the
 * terminal in the shared map and passes it to the caller's AirIdScanListener. list runs a blocking
 * three-second scan, and findTerminal returns a future that completes on the first name match and
 * then stops the scan. The lock guards the current scanner, the map is guarded by synchronizing on
 * itself, and release stops scanning and releases every cached terminal.
 */
package de.lanbera.airiddriverandroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminal;
import de.lanbera.airiddriverandroid.smartcardio.CardTerminals;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;
import de.lanbera.airiddriverandroid.utility.FutureValue;
import de.lanbera.airiddriverandroid.utility.Lock;
import scan.ScanListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Represents a set of AirId card terminals found by scanning.
 * <br>
 * Use {@link #stopScan()} to end the scanning process.
 * <br>
 * To ensure resources allocated by scanning / found devices are released properly call {@link #release()} after use.
 */
public class AirIdCardTerminals extends CardTerminals
{
	@NonNull private static final String TAG = AirIdCardTerminals.class.getSimpleName();
	@NonNull private final Context context;
	/**
	 * Entries are created once per device and reused on later sightings and later scans; only
	 * release empties the map.
	 */
	@NonNull private final HashMap<BluetoothDevice, AirIdCardTerminal> terminals;
	@NonNull private final Lock lock = new Lock(false);
	/**
	 * Null while no scan is running; startScan sets it under the lock and stopScan clears it.
	 */
	@Nullable private AirIdCardTerminalScanner scanner = null;

	/**
	 * Constructs a CardTerminals object for this platform.
	 */
	protected AirIdCardTerminals(@NonNull Context context)
	{
		this.context = context;
		this.terminals = new HashMap<>();
	}

	/**
	 * Releases the scanner and all found terminals.
	 */
	public static void releaseAll(Context context)
	{
		// Releases the terminals object held by the factory for this context, assuming it is of
		// this class, or the cast throws.
		AirIdCardTerminals cardTerminals = (AirIdCardTerminals)TerminalFactory.getInstanceAirId(context).terminals();
		cardTerminals.release();
	}

	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// Acts as a fallback for callers who never call release; errors are logged so
			// super.finalize still runs.
			release();
		}
		catch (Throwable error)
		{
			LogUtil.logger.errorDeviceThrowable(TAG, "finalize", null, "exception occurred in finalize", error);
		}
		finally
		{
			try
			{
				super.finalize();
			}
			catch (Throwable error)
			{
				LogUtil.logger.errorDeviceThrowable(TAG, "finalize", null, "exception occurred in super.finalize", error);
			}
		}
	}

	/**
	 * Stops scanning and releases all found terminals.
	 */
	public synchronized void release()
	{
		stopScan();
		// Each terminal is released under the map's lock and the map is then emptied, so a later
		// scan builds new terminal objects.
		synchronized (terminals)
		{
			for (AirIdCardTerminal terminal : terminals.values())
			{
				terminal.release();
			}
			terminals.clear();
		}
	}

	@NonNull @Override public synchronized List<CardTerminal> list(State state)
	{
		// A set, because the adapter reports the same terminal object every time its device is
		// seen again, so repeats collapse into one entry.
		final Set<CardTerminal> result = new HashSet<>();
		startScan(new AirIdScanListener()
		{
			@Override public void onDeviceFound(AirIdCardTerminal device)
			{
				result.add(device);
			}

			@Override public void onScanStopped()
			{
			}

			@Override public void onScanFailed(int errorCode)
			{
				LogUtil.logger.errorDevice(TAG, "onScanFailed", null, "onScanFailed: " + errorCode);
			}
		}, AirIdCardTerminalScanner.Mode.Auto);
		try
		{
			// The calling thread blocks for a fixed 3000 ms scan window; an interrupt only ends
			// the wait early, and whatever was found so far is still returned.
			Thread.sleep(3000);
		}
		catch (InterruptedException e)
		{
			LogUtil.logger.debugDevice(TAG, "set", null, "Sleep interrupted");
		}
		stopScan();
		List<CardTerminal> resultList = new ArrayList<>(result.size());
		resultList.addAll(result);
		return resultList;
	}

	/**
	 * Searches for a device with the given name.
	 *
	 * @param deviceName Name of the device to search for
	 * @param modes Scan modes
	 * @return Future holding the device, if found. Otherwise the future is canceled.
	 */
	@NonNull public Future<AirIdCardTerminal> findTerminal(@NonNull String deviceName, @NonNull AirIdCardTerminalScanner.Mode... modes)
	{
		final FutureValue<AirIdCardTerminal> future = new FutureValue<>(new FutureValue.ResultCallback()
		{
			// Runs with the future's outcome and stops the scan whether or not a device was found.
			@Override public void onResult(boolean success)
			{
				AirIdCardTerminals.this.stopScan();
			}
		});
		startScan(new AirIdScanListener()
		{
			@Override public void onDeviceFound(AirIdCardTerminal device)
			{
				// Exact, case-sensitive match; a terminal whose name is null never matches.
				if (Objects.equals(device.getName(), deviceName))
					future.set(device);
			}

			@Override public void onScanStopped()
			{
				// A scan that ends or fails before a match cancels the future, as the javadoc
				// states.
				future.cancel(true);
			}

			@Override public void onScanFailed(int errorCode)
			{
				future.cancel(true);
			}
		}, modes);
		return future;
	}

	@Override
	public boolean waitForChange(long ms)
			throws CardException
	{
		throw new UnsupportedOperationException();
	}

	@Deprecated public void startScan(@NonNull AirIdScanListener listener)
	{
		// Deprecated overload that scans in Auto mode.
		startScan(listener, AirIdCardTerminalScanner.Mode.Auto);
	}

	/**
	 * Starts remote scanning.
	 *
	 * @param listener Device found callback
	 * @param modes Defines the scanning modes
	 */
	public void startScan(@NonNull AirIdScanListener listener, @NonNull AirIdCardTerminalScanner.Mode... modes)
	{
		// Any running scan is stopped first, so at most one scanner is held at a time.
		stopScan();
		lock.lock();
		scanner = AirIdCardTerminalScanner.createScanner(context, new ScanListenerAdapter(listener), modes);
		lock.unlock();
		AirIdCardTerminalScanner currentScanner = scanner;
		if (currentScanner != null)
		{
			currentScanner.stopScan();
		}
	}

	/**
	 * Stops remote scanning and releases the scanner.
	 */
	public void stopScan()
	{
		lock.lock();
		// Read under the lock; once the field is set to null, a second stopScan does nothing.
		AirIdCardTerminalScanner currentScanner = scanner;
		if (currentScanner != null)
		{
			currentScanner.notifyScanComplete();
			scanner = null;
		}
		lock.unlock();
	}

	/**
	 * Turns raw scan callbacks into AirIdScanListener calls, swapping each BluetoothDevice for its
	 * cached terminal.
	 */
	private class ScanListenerAdapter implements ScanListener
	{
		@NonNull private final AirIdScanListener listener;

		private ScanListenerAdapter(@NonNull AirIdScanListener listener)
		{
			this.listener = listener;
		}

		@Override
		public void onScanFailed(int errorCode)
		{
			listener.onScanFailed(errorCode);
		}

		@Override public void onScanStopped2(boolean complete)
		{
			// The complete flag is dropped, so finished and interrupted scans both show up as
			// onScanStopped.
			listener.onScanStopped();
		}

		@Override public void onDeviceFound2(@NonNull BluetoothDevice device, @Nullable Integer rssi, @Nullable byte[] scanRecord, long timestamp)
		{
			String address = device.getAddress();
			AirIdCardTerminal terminal;
			synchronized (terminals)
			{
				// The terminal is created only on the first sighting of a device.
				if (!terminals.containsKey(device))
				{
					LogUtil.logger.debugDevice(TAG, "onDeviceFound", device, "Found terminal" + address);
					terminals.put(device, new AirIdCardTerminal(context, device));
				}
				terminal = terminals.get(device);
			}
			// The scanner may give no signal strength, and then the terminal keeps its previous
			// value.
			if (rssi != null)
				terminal.onRssiChanged(rssi);

			// Called outside the map lock, so listener code does not hold the terminals monitor.
			listener.onDeviceFound(terminal);
		}
	}
}
