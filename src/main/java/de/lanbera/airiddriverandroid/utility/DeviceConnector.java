/*
 * Keeps one named AirID card terminal connected in a background loop and reports each stage to
 * registered listeners. start() runs a ConnectTask on a single-thread executor; each round it gets
 * the terminals, finds the named terminal (bonded first, then by scan), waits for its connection,
 * pairs it through a dialog if allowed, then follows card insertion and removal until the terminal
 * drops. Listener callbacks are wrapped in Runnables and passed through publishProgress, so they
 * run on the main thread. stop() sets stopping, releases terminals and cancels a pending search,
 * all under criticalSectionStop, which the loop also holds while it touches the same fields.
 */
package de.lanbera.airiddriverandroid.utility;

import app.logging.ContextLogger;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.lanbera.airiddriverandroid.AirIdCardTerminal;
import de.lanbera.airiddriverandroid.AirIdCardTerminals;
import de.lanbera.airiddriverandroid.R;
import de.lanbera.airiddriverandroid.logger.LogUtil;
import de.lanbera.airiddriverandroid.scanimpl.AirIdCardTerminalScanner;
import de.lanbera.airiddriverandroid.smartcardio.Card;
import de.lanbera.airiddriverandroid.smartcardio.CardException;
import de.lanbera.airiddriverandroid.smartcardio.TerminalFactory;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DeviceConnector
{
	@NonNull
	private static String TAG = DeviceConnector.class.getSimpleName();

	@NonNull
	private final Context context;
	/**
	 * Read before every round of the loop; when false the loop ends before the next attempt,
	 * including the first.
	 */
	private boolean enableReconnect = true;
	/**
	 * Read by start() to decide whether to register the pairing receiver, and by the loop when it
	 * meets an unpaired terminal.
	 */
	private boolean enablePairing = false;

	/**
	 * Only reacts to pairing requests from the device whose name equals the configured name, and
	 * only while pairing is enabled; other requests are ignored.
	 */
	private final BroadcastReceiver mPairingRequestBroadcastReceiver = new BroadcastReceiver()
	{
		@SuppressLint ("MissingPermission")
		public void onReceive(Context context, Intent intent)
		{
			final BluetoothDevice device;
			if (((device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)) == null) ||
			    (!Objects.equals(device.getName(), getName())) || !isPairingEnabled())
				return;

			// Defaults are 0 for the variant and -1 for the key; onPairingRequestReceived treats
			// -1 as "no key to show" and ends the wait as a failed pairing.
			final int pairingVariant = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0);
			final int pairingKey = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, -1);

			onPairingRequestReceived(device, pairingVariant, pairingKey);
		}
	};

	@SuppressLint ("MissingPermission")
	private void onPairingRequestReceived(BluetoothDevice device, int pairingVariant, int pairingKey)
	{
		if (pairingKey == -1)
		{
			paired = false;
			synchronized (pairing_lock)
			{
				pairing_lock.notify();
			}
			return;
		}
		// The dialog is built and shown on the main looper; its buttons store the answer in paired
		// and notify pairing_lock, which releases waitForPairing on the connect thread.
		new Handler(Looper.getMainLooper()).post(() ->
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.pairing_message, pairingKey))
				.setTitle(context.getString(R.string.pairing_title, device.getName()))
				.setPositiveButton(R.string.confirm, (dialog, id) ->
				{
					// paired takes the result of setPairingConfirmation, so a confirmation the
					// system rejects counts as a failed pairing.
					paired = device.setPairingConfirmation(true);
					synchronized (pairing_lock)
					{
						pairing_lock.notify();
					}
				})
				.setNegativeButton(R.string.decline, (dialog, id) ->
				{
					// User cancelled the dialog
					device.setPairingConfirmation(false);
					paired = false;
					synchronized (pairing_lock)
					{
						pairing_lock.notify();
					}
				});
			// Create the AlertDialog object
			AlertDialog dialog = builder.create();
			dialog.show();
		});
	}

	/**
	 * The label of the selected protocol is passed to terminal.connect when a card is inserted;
	 * Any uses "*".
	 */
	public enum Protocol
	{
		T0("T=0"),
		T1("T=1"),
		Any("*");

		public final String label;

		Protocol(String label) { this.label = label; }
	}

	/**
	 * Logging is set up only if no earlier instance has enabled it; in debug builds a
	 * ContextLogger is also connected to port 50007.
	 */
	public DeviceConnector(@NonNull Context context)
	{
		this.context = context;
		if (!LogUtil.isLogEnabled)
		{
			LogUtil.enableDebug(context);
			if (LogUtil.DEBUG)
			{
				if (LogUtil.logger instanceof ContextLogger)
				{
					((ContextLogger) LogUtil.logger).connect(LogUtil.IP, 50007, true);
				}
				LogUtil.logger.mark("ViewerActivity startup");
			}
		}
	}

	/**
	 * Returns null when stopping is set, on a timeout, or when stop() cancels the search. The
	 * bonded lookup gets 5 seconds; if it yields null, a scan gets up to 10 more.
	 */
	private AirIdCardTerminal scanForTerminal()
	{
		criticalSectionStop.lock();
		// The search starts only under the lock and only when not stopping, so stop() either sees
		// this future and cancels it or the search never starts.
		if (!stopping)
		{
			futureTerminal = terminals.findTerminal(name,
			                                        AirIdCardTerminalScanner.Mode.Bounded);
			LogUtil.logger.debug(TAG, "scanForTerminal", this.name, "N/A", "futureTerminal: " + futureTerminal);
		}
		criticalSectionStop.unlock();
		// A local copy is taken because the finally block below and stop() both change the field.
		final Future<AirIdCardTerminal> future = futureTerminal;
		if (future == null)
		{
			LogUtil.logger.debug(TAG, "scanForTerminal", this.name, "N/A", "!!!futureTerminal is not found!!!");
			return null;
		}
		AirIdCardTerminal result;
		try
		{
			result = future.get(5, TimeUnit.SECONDS);
			if (result == null)
			{
				// As above, the scan starts only under the lock and only when not stopping;
				// otherwise the finished bonded lookup is read again and gives null.
				criticalSectionStop.lock();
				if (!stopping)
					futureTerminal = terminals.findTerminal(name, AirIdCardTerminalScanner.Mode.Scan);
				criticalSectionStop.unlock();
				result = futureTerminal.get(10, TimeUnit.SECONDS);
			}
		}
		catch (Exception ignored)
		{
			return null;
		}
		finally
		{
			// Clearing the field under the lock stops stop() from cancelling a future that has
			// already finished.
			criticalSectionStop.lock();
			futureTerminal = null;
			criticalSectionStop.unlock();
		}
		return result;
	}

	@Nullable private String name = null;
	@NonNull private Protocol protocol = Protocol.Any;

	/**
	 * running is set by start() and cleared by the task when its loop ends; stopping is set by
	 * stop() and also cleared there.
	 */
	private boolean running = false;
	private boolean stopping = false;

	private AirIdCardTerminals terminals;
	/**
	 * Guards stopping, terminals and futureTerminal between the connect thread and the thread
	 * stop() uses.
	 */
	private final Lock criticalSectionStop = new Lock(false);
	private Future<AirIdCardTerminal> futureTerminal = null;
	private final Future<Boolean> futureBoolean = null;
	/**
	 * Three states: null while no answer has come, then true or false from the dialog buttons.
	 */
	private Boolean paired = null;

	/**
	 * Clearing paired first keeps an answer from an earlier attempt from ending the wait at once.
	 */
	private boolean pairTerminal(AirIdCardTerminal terminal)
	{
		// forget the answer of an earlier pairing attempt
		paired = null;
		terminal.pairDevice();
		return waitForPairing();
	}

	private final Object pairing_lock = new Object();

	private boolean waitForPairing()
	{
		// paired is checked under pairing_lock, so an answer given just before the wait is not
		// missed; an interrupt, as from stop(), ends the wait as a failed pairing.
		synchronized (pairing_lock)
		{
			while (paired == null)
				try
				{
					pairing_lock.wait();
				}
				catch (InterruptedException e)
				{
					LogUtil.logger.debugDevice(TAG, "waitForPairing", null, e.getMessage());
					Thread.currentThread().interrupt();
					return false;
				}
		}
		return paired;
	}

	@Nullable
	private ExecutorService executor;

	/**
	 * Progress values are Runnables, so each listener event built in doInBackground is run on the
	 * main thread in onProgressUpdate.
	 */
	private class ConnectTask extends AsyncTask<String, Runnable, Void>
	{
		@Override
		protected void onProgressUpdate(Runnable... values)
		{
			for (Runnable r : values)
				r.run();
		}

		@Override
		protected Void doInBackground(String... strings)
		{
			Thread.currentThread().setName(TAG);

			final String deviceName = strings[0];
			publishProgress(() -> onStarted());
			while (running && !stopping)
			{
				if (!isReconnectEnabled())
					break;

				try
				{
					// When stopping is already set, no factory is created, terminals stays null
					// and the loop exits at the check below.
					criticalSectionStop.lock();
					if (!stopping)
					{
						TerminalFactory factory = TerminalFactory.getInstanceAirId(context);
						terminals = (AirIdCardTerminals) factory.terminals();
					}
					criticalSectionStop.unlock();
					if (terminals == null)
						break;

					// Every terminal is released before each scan so the scan does not start with
					// terminals left from the previous round.
					terminals.release();
					LogUtil.logger.debug(TAG, "AsyncAirIdTask", deviceName, "N/A", "Releases all Terminals before scanning");

					// scan for device
					publishProgress(() -> onScanning(deviceName));

					// A continue here skips the 500 ms sleep after the round; only the yield
					// pauses before the next scan.
					final AirIdCardTerminal terminal = scanForTerminal();
					if (terminal == null)
					{
						// prevent the thread from being a busy loop
						Thread.yield();
						continue;
					}

					try
					{
						publishProgress(() -> onFound(terminal));

						// wait for incoming connection
						boolean connected;
						try
						{
							// Waits up to 30 seconds; a failure or timeout goes through the
							// finally blocks (release, onLost) and starts a new round.
							connected = terminal.waitForConnection(30000L);
						}
						catch (Exception e)
						{
							publishProgress(() -> onError(e.getMessage()));
							continue;
						}
						if (!connected)
							continue;

						// With pairing on, a successful pairing starts a new round to connect as a
						// paired device; a refused one unpairs and ends the loop. With pairing
						// off, the loop also ends.
						if (!terminal.isPaired())
						{
							if (isPairingEnabled())
							{
								publishProgress(() -> onPairing(terminal));
								if (!pairTerminal(terminal))
								{
									terminal.unpairDevice();
									publishProgress(() -> onPaired(terminal, false));
									break;
								}
								publishProgress(() -> onPaired(terminal, true));
								continue;
							}
							publishProgress(() -> onError("not Paired"));
							break;
						}

						// connected
						try
						{
							publishProgress(() -> onConnected(terminal));
							// Only an exception leaves this loop; a CardException from the wait
							// calls means the terminal is gone.
							while (true)
							{
								terminal.waitForCardPresent(0);
								try
								{
									try
									{
										Card card = terminal.connect(getProtocol().label);
										publishProgress(() -> onCardInserted(terminal, card));
									}
									catch (CardException ce)
									{
										// A failed connect is reported, but the loop still waits
										// for the card to be removed before it waits for the next
										// card.
										publishProgress(() -> onError(ce.getMessage()));
									}
									terminal.waitForCardAbsent(0);
								}
								finally
								{
									// onCardRemoved is sent even when connect failed, so listeners
									// always get a removal after each card was present.
									publishProgress(() -> onCardRemoved(terminal));
								}
							}
						}
						catch (CardException ce)
						{
							// the terminal is no longer reachable
						}
						finally
						{
							LogUtil.logger.debug(TAG, "AsyncAirIdTask", deviceName, "N/A", "Device Connector Disconnected");
							publishProgress(() -> onDisconnected(terminal));
						}
					}
					finally
					{
						terminal.release();
						LogUtil.logger.debug(TAG, "AsyncAirIdTask", deviceName, "N/A", "terminal of Device connector on Lost");
						publishProgress(() -> onLost(terminal));
					}
				}
				finally
				{
					// Releasing and clearing terminals under the lock keeps stop() from releasing
					// the same set at the same time.
					criticalSectionStop.lock();
					if (terminals != null)
					{
						terminals.release();
						terminals = null;
						LogUtil.logger.debug(TAG, "AsyncAirIdTask", deviceName, "N/A", "Releases all terminals");
					}
					criticalSectionStop.unlock();
				}
				try
				{
					Thread.sleep(500);
				}
				catch (InterruptedException e)
				{
					// The interrupt flag is restored instead of being lost, for example after
					// shutdownNow in stop().
					Thread.currentThread().interrupt();
				}
			}
			// The reason is taken now, as the flags are cleared before the main thread runs it.
			final boolean lost = !stopping;
			publishProgress(() -> onStopped(lost));
			// Clearing both flags lets a later start() launch a new task.
			running = false;
			stopping = false;
			return null;
		}
	}

	public void enableReconnect(boolean enable)
	{
		this.enableReconnect = enable;
	}

	public void enablePairing(boolean enable)
	{
		this.enablePairing = enable;
	}

	public boolean isReconnectEnabled()
	{
		return this.enableReconnect;
	}

	public boolean isPairingEnabled()
	{
		return this.enablePairing;
	}

	public synchronized void setName(@Nullable String deviceName)
	{
		this.name = deviceName;
	}

	@Nullable
	public synchronized String getName()
	{
		return name;
	}

	public synchronized void setProtocol(@NonNull Protocol protocol)
	{
		this.protocol = protocol;
	}

	@NonNull
	public synchronized Protocol getProtocol()
	{
		return protocol;
	}

	/**
	 * A connector that gets garbage-collected stops its task and detaches every listener first.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			stop();
			unregisterAll();
		}
		finally
		{
			try
			{
				super.finalize();
			}
			catch (Throwable throwable)
			{
				LogUtil.logger.errorDeviceThrowable(TAG, "finalize", null, "exception in super.finalize", throwable);
			}
		}
	}

	/**
	 * These dispatchers run on the main thread through onProgressUpdate and call each registered
	 * listener in turn.
	 */
	private void onStarted()
	{
		LogUtil.logger.debug(TAG, "onStarted", name, "N/A", "onStarted");
		for (DeviceListener l : listeners)
			l.onStarted();
	}

	private void onScanning(@NonNull String name)
	{
		LogUtil.logger.debug(TAG, "onScanning", name, "N/A", "onScanning: " + name);
		for (DeviceListener l : listeners)
			l.onScanning(name);
	}

	private void onFound(@NonNull AirIdCardTerminal terminal)
	{
		LogUtil.logger.debug(TAG, "onFound", name, "N/A", "onFound: " + terminal.getName());
		for (DeviceListener l : listeners)
			l.onFound(terminal);
	}

	private void onPairing(AirIdCardTerminal terminal)
	{
		for (DeviceListener l : listeners)
			l.onPairing(terminal);
	}

	private void onPaired(AirIdCardTerminal terminal, boolean paired)
	{
		for (DeviceListener l : listeners)
			l.onPaired(terminal, paired);
	}

	private void onConnected(@NonNull AirIdCardTerminal terminal)
	{
		LogUtil.logger.debug(TAG, "onConnected", name, "N/A", "onConnected: " + terminal.getName());
		for (DeviceListener l : listeners)
			l.onConnected(terminal);
	}

	private void onCardInserted(@NonNull AirIdCardTerminal terminal, @NonNull Card card)
	{
		LogUtil.logger.debug(TAG, "onCardInserted", name, "N/A", "onCardInserted: " + terminal.getName());
		for (DeviceListener l : listeners)
			l.onCardInserted(terminal, card);
	}

	private void onCardRemoved(@NonNull AirIdCardTerminal terminal)
	{
		LogUtil.logger.debug(TAG, "onCardRemoved", name, "N/A", "onCardRemoved: " + terminal.getName());
		for (DeviceListener l : listeners)
			l.onCardRemoved(terminal);
	}

	private void onDisconnected(@NonNull AirIdCardTerminal terminal)
	{
		LogUtil.logger.debug(TAG, "onDisconnected", name, "N/A", "onDisconnected: " + terminal.getName());
		for (DeviceListener l : listeners)
			l.onDisconnected(terminal);
	}

	private void onLost(@NonNull AirIdCardTerminal terminal)
	{
		LogUtil.logger.debug(TAG, "onLost", name, "N/A", "onLost: " + terminal.getName());
		for (DeviceListener l : listeners)
			l.onLost(terminal);
	}

	private void onStopped(final boolean lost)
	{
		LogUtil.logger.debug(TAG, "onStopped", name, "N/A", "onStopped: " + (lost ? "auto" : "manual"));
		for (DeviceListener l : listeners)
			l.onStopped(lost);
	}

	/**
	 * Unlike the other events, errors are logged at error level.
	 */
	private void onError(@NonNull String message)
	{
		LogUtil.logger.error(TAG, "onError", name, "N/A", "onError: " + message);
		for (DeviceListener l : listeners)
			l.onError(message);
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * When a stop is pending but the task has not yet ended, clearing stopping lets the running
	 * loop go on with the pairing receiver that stop() removed registered again, and the call
	 * returns true. Otherwise it refuses when already running or when no name is set.
	 */
	public synchronized boolean start()
	{
		if (running && stopping)
		{
			stopping = false;
			context.registerReceiver(mPairingRequestBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
			return true;
		}
		if (running || (name == null))
			return false;

		running = true;

		LogUtil.logger.verbose(TAG, "start", name, "N/A", "start connecting to default terminal: " + name);

		executor = Executors.newSingleThreadExecutor();
		// The pairing receiver is registered even if pairing is off at this moment, so enabling
		// it later still gets the dialog; the receiver ignores requests while it is off.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
		context.registerReceiver(mPairingRequestBroadcastReceiver, filter);
		new ConnectTask().executeOnExecutor(executor, name);
		return true;
	}

	/**
	 * Removing the receiver throws when it was never registered; that exception is ignored. A null
	 * executor means nothing was started or the task has ended.
	 */
	public synchronized void stop()
	{
		try
		{
			context.unregisterReceiver(mPairingRequestBroadcastReceiver);
		}
		catch (Exception e)
		{
			// ignore
		}
		if (executor == null)
			return;

		executor.shutdown();
		// The stop flags and releases are set in a separate AsyncTask under the lock, while this
		// thread waits up to 1 second, then interrupts the task and waits 1 more second.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				criticalSectionStop.lock();
				// Only a task that still runs is stopped; a loop that already ended has cleared
				// the flags, and a stale stopping would end the next start() at once.
				stopping = running;
				if(terminals != null) {
					terminals.release();
				}

				if(futureTerminal != null) {
					futureTerminal.cancel(true);
				}

				if (futureBoolean != null) {
					futureBoolean.cancel(true);
				}
				criticalSectionStop.unlock();
				return null;
			}
		}.execute();
		try
		{
			if (!executor.awaitTermination(1, TimeUnit.SECONDS))
			{
				executor.shutdownNow();
				if (!executor.awaitTermination(1, TimeUnit.SECONDS))
				{
					LogUtil.logger.verbose(TAG, "stop", name, "N/A", "executor was not terminated");
				}
			}
		}
		catch (InterruptedException e)
		{
			executor.shutdownNow();
			Thread.currentThread().interrupt();
		}
		finally
		{
			// The executor is cleared once its task has ended; while the task still runs it is kept,
			// so a later stop() can still end a loop that start() let go on.
			if (executor.isTerminated())
				executor = null;
		}
	}

	/**
	 * A HashSet, so registering the same listener twice has no effect.
	 */
	@NonNull
	private final Set<DeviceListener> listeners = new HashSet<>();

	public void register(@NonNull DeviceListener listener)
	{
		listeners.add(listener);
	}

	public void unregister(@NonNull DeviceListener listener)
	{
		// onDetached is only called for a listener that was actually registered.
		if (listeners.remove(listener))
			listener.onDetached();
	}

	public void unregisterAll()
	{
		// Every listener is told it is detached before the set is cleared.
		for (DeviceListener l : listeners)
			l.onDetached();
		listeners.clear();
	}
}
