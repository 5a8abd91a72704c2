/*
 * Opens an RFCOMM client socket to one Bluetooth device on a background thread and reports
 * progress through a ConnectionStateListener. create() disconnects any previous connector and
 * builds a new one, which hands a shared event handler to BluetoothReceiver; connect() ends any
 * running ConnectTask and starts another. The task turns the adapter on if needed and builds a
 * socket, by reflection on channel 1 or else from the serial-port UUID. It then connects while a
 * TimeoutThread counts 10 ms ticks. Cancelling starts a ConnectKiller that closes the socket,
 * interrupts the task and, if the task keeps running, disables the adapter. Device, listener,
 * connection flag and current instance are static and shared.
 */
package wago.bluetooth.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothConnector {

	// Serial Port Profile UUID
	private static final UUID SERIAL_PORT_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final int timeout;
	/**
	 * Static, so device, listener and connected are shared by every connector and by the event
	 * handler, and each new connector overwrites them.
	 */
	private static BluetoothDevice device;
	private static ConnectionStateListener listener = null;
	private static boolean connected = false;

	/**
	 * Created when the class is first loaded, so as a Handler it binds to that thread's Looper. It
	 * calls super first, so every message is logged before the state changes.
	 */
	private static BluetoothEventHandler eventHandler = new BluetoothEventHandler() {
		private ConnectionStateListener connectionListener = null;

		@Override
		public void handleMessage(Message msg) {
			Log.d("BT_EVENT_HANDLER", "From Broadcast Receiver ==>");
			super.handleMessage(msg);
			switch (msg.what) {
			case BluetoothEventHandler.BLUETOOTH_CONNECTED:
				connected = true;
				// The listener is captured at ACL connect time, so a later disconnect(), which
				// clears the static listener, does not stop the DISCONNECTED callback below.
				connectionListener = listener;
				break;
			case BluetoothEventHandler.BLUETOOTH_DISCONNECTED:
				connected = false;
				if (connectionListener != null) {
					// The connector passed is whatever instance is current when the broadcast
					// arrives, which is null after disconnect().
					connectionListener.onStateChanged(instance,
							ConnectionStateListener.ConnectState.DISCONNECTED);
					connectionListener = null;
				}
				break;
			default:
				break;
			}
		}
	};

	private static BluetoothConnector instance = null;

	private static int connectCount = 0;

	private ConnectTask connectTask = null;

	private BluetoothConnector(final int timeout, BluetoothDevice device,
			ConnectionStateListener listener) {
		this.timeout = timeout;
		Log.d("CONNECTOR", "new BluetoothConnector :");
		setListener(listener);
		this.device = device;
		BluetoothReceiver.setEventHandler(eventHandler);
	}

	/**
	 * Only one connector is current. The previous one is disconnected first, and that blocks until
	 * its task and killer have ended, unless the caller is that task.
	 */
	public static BluetoothConnector create(final int timeout,
			final BluetoothDevice device, ConnectionStateListener listener) {
		if (instance != null) {
			instance.disconnect();
		}
		instance = new BluetoothConnector(timeout,device,listener);
		return instance;
	}

	private class ConnectTask extends Thread {

		private BluetoothSocket socket = null;
		private final BluetoothDevice device;
		private final ConnectionStateListener listener;

		/**
		 * This field initializer runs after super(), so the killer can already read the task's
		 * name. The killer is only started from cancel().
		 */
		private final ConnectKiller killer = new ConnectKiller(this);

		private final TimeoutThread timeoutThread;

		/**
		 * Written by the canceling thread and read by the task after connect() returns, hence
		 * volatile.
		 */
		private volatile boolean cancelled = false;

		private ConnectTask(final BluetoothDevice device, int timeout,
				ConnectionStateListener listener) {
			// The name takes the current count and the log line then increments it, so the first
			// task is "#0" in both and the next is "#1".
			super("JF Bluetooth ConnectTask" + " :#"
					+ BluetoothConnector.connectCount);
			Log.d("CONNECTOR", "new ConnectTask :#"
					+ BluetoothConnector.connectCount++);
			this.device = device;
			this.listener = listener;
			// Built with timeout 0 and set just after. It starts at once but counts nothing until
			// reset() is called before connect().
			timeoutThread = new TimeoutThread(0, this.getName()
					+ " Timeout", new TimeoutListener() {

				@Override
				public void onTimeout(TimeoutThread thread) {
					// Reports TIMEOUT to the static listener, not to the task's own copy.
					if (BluetoothConnector.listener != null) {
						BluetoothConnector.listener
								.onStateChanged(
										BluetoothConnector.this,
										ConnectionStateListener.ConnectState.TIMEOUT);
					}
					thread.cancel();
					// Runs on the timer thread. The killer closes the socket, so the blocked
					// connect() throws; its catch sees isTimedOut() and adds no SOCKET_FAILED. The
					// timer thread also waits here for the task to end.
					disconnect();
				}

			});
			timeoutThread.setTimeout(timeout);
			start();
		}

		private void connectSocket() {
			boolean announced = false;
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			// No timeout covers this loop, because the timeout thread only counts after reset().
			// It polls every 100 ms until the adapter is on; a cancel (the killer's interrupt)
			// ends the task here, before any socket is opened.
			while (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
				if (!announced) {
					Log.d("CONNECTOR", "BT Adapter enabled at " + this.getName());
					announced = true;
				}
				synchronized (this) {
					try {
						wait(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
			Log.d("CONNECTOR", "BT Adapter is enabled at " + this.getName());
			if (listener != null) {
				listener.onStateChanged(BluetoothConnector.this,
						ConnectionStateListener.ConnectState.STARTCONNECT);
			}
			{
				try {
					Method m;
					// Above SDK 8 the insecure variant is used. If any reflection step fails,
					// socket stays null and the service-record path below runs instead.
					if (Build.VERSION.SDK_INT > 8) {
						m = device.getClass().getMethod(
								"createInsecureRfcommSocket", new Class[] { int.class });
					} else {
						m = device.getClass().getMethod(
								"createRfcommSocket", new Class[] { int.class });
					}
					socket = (BluetoothSocket) m.invoke(device, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (socket != null) {
					// A running discovery slows down connect(), so it is stopped first.
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					// The timeout only covers connect(); for example, timeout 500 gives it at
					// least 500 ticks of 10 ms, about 5 s.
					timeoutThread.reset();
					try {
						socket.connect();
						timeoutThread.cancel();
						// After a timeout, TIMEOUT has already been reported, so no second state
						// is sent.
						if (!timeoutThread.isTimedOut()) {
							if (listener != null) {
								// A cancel during connect reports SOCKET_FAILED even though
								// connect returned, and closes the socket the killer could
								// not close yet.
								if (!cancelled) {
									listener.onStateChanged(
											BluetoothConnector.this,
											ConnectionStateListener.ConnectState.CONNECTED);
								} else {
									closeSocketAsync();
									listener.onStateChanged(
											BluetoothConnector.this,
											ConnectionStateListener.ConnectState.SOCKET_FAILED);
								}
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						timeoutThread.cancel();
						if (!timeoutThread.isTimedOut()) {
							if (listener != null) {
								listener.onStateChanged(
										BluetoothConnector.this,
										ConnectionStateListener.ConnectState.SOCKET_FAILED);
							}
						}
					}
				} else {
					try {
						// This path uses the Serial Port Profile UUID instead of a fixed channel.
						socket = device
								.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					} catch (IOException e) {
						e.printStackTrace();
						timeoutThread.cancel();
						if (!timeoutThread.isTimedOut()) {
							if (listener != null) {
								listener.onStateChanged(
										BluetoothConnector.this,
										ConnectionStateListener.ConnectState.SOCKET_FAILED);
							}
						}
					}
					if (socket != null) {
						BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
						timeoutThread.reset();
						try {
							socket.connect();
							timeoutThread.cancel();
							if (!timeoutThread.isTimedOut()) {
								if (listener != null) {
									listener.onStateChanged(
											BluetoothConnector.this,
											ConnectionStateListener.ConnectState.CONNECTED);
								}
							}

						} catch (IOException e) {
							e.printStackTrace();
							timeoutThread.cancel();
							if (!timeoutThread.isTimedOut()) {
								if (listener != null) {
									listener.onStateChanged(
											BluetoothConnector.this,
											ConnectionStateListener.ConnectState.SOCKET_FAILED);
								}
							}
						}
					}
				}
			}
		}

		/**
		 * cancelled guards start(), because a Thread can be started only once; a second cancel()
		 * only halts the timer again.
		 */
		private void cancel() {
			timeoutThread.halt();
			if (!cancelled) {
				cancelled = true;
				killer.start();
			}
		}

		/**
		 * The close runs on its own thread so the caller never blocks on it, and closing aborts a
		 * pending connect() with an IOException.
		 */
		private void closeSocketAsync() {
			Thread closer = (new Thread("SocketCloser") {
				@Override
				public void run() {
					if (socket != null) {
						try {
							socket.getInputStream().close();
							socket.getOutputStream().close();
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Once cleared, getSocket() returns null and isConnected() is false.
						socket = null;
					}
				}
			});
			closer.start();
			(new Thread("Closer Time Out") {
				@Override
				public void run() {
					synchronized (this) {
						try {
							wait(2000);
						} catch (InterruptedException e) {
						}
					}
					if (closer.isAlive()) {
						closer.interrupt();
					}
				}
			}).start();
		}

		protected BluetoothSocket getSocket() {
			return socket;
		}

		@Override
		public void run() {
			Log.d("CONNECTOR", "run() :" + this.getName());
			connectSocket();
			// Halting here lets the timer thread end on every path, whether the connect succeeded,
			// failed or was cancelled.
			timeoutThread.halt();
			Log.d("CONNECTOR", "run() End :" + this.getName());
		}

		private class ConnectKiller extends Thread {

			private final ConnectTask task;

			protected ConnectKiller(ConnectTask connectTask) {
				super("ConnectKiller -> " + ConnectTask.this.getName());
				task = connectTask;
			}

			public void run() {
				Log.d("CONNECTOR", "run() " + this.getName());
				if (task != null) {
					task.closeSocketAsync();
					// The interrupt ends the adapter-enable wait loop, which returns before any
					// socket is opened.
					task.interrupt();
					boolean stopped = false;
					while (task.isAlive()) {
						synchronized (this) {
							try {
								wait(100);
							} catch (InterruptedException e) {
							}
						}
						// The task is still alive after a 100 ms poll, so the adapter is disabled
						// once to force the blocked Bluetooth call to end.
						if (task.isAlive()) {
							if (!stopped) {
								BluetoothAdapter adapter = BluetoothAdapter
										.getDefaultAdapter();
								if (adapter.isEnabled()) {
									adapter.disable();
									stopped = true;
								}
								Log.d("CONNECTOR", "BT Adapter disabled at " + this.getName());
							}
						}
					}
				}
				Log.d("CONNECTOR", "run() End " + this.getName());
			}
		}

	}

	private interface TimeoutListener {
		public void onTimeout(TimeoutThread thread);
	}

	/**
	 * elapsed is -1 while idle; reset() sets it to 0 and each wait(10) tick adds one until it
	 * reaches timeout. running false ends the loop within about one tick.
	 */
	private class TimeoutThread extends Thread {

		private int timeout = 0;

		private int elapsed = -1;
		private boolean running = false;
		private boolean timedOut = false;

		private final TimeoutListener listener;

		public TimeoutThread(int timeout, String name,
				TimeoutListener listener) {
			this.setName(name);
			this.listener = listener;
			setTimeout(timeout);
			running = true;
			this.start();
		}

		public void halt() {
			running = false;
		}

		public void setTimeout(int timeout) {
			this.timeout = timeout;
		}

		public synchronized void reset() {
			elapsed = 0;
			timedOut = false;
		}

		public void cancel() {
			elapsed = -1;
		}

		public boolean isTimedOut() {
			return timedOut;
		}

		@Override
		public void run() {
			while (running) {
				try {
					synchronized (this) {
						wait(10);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (elapsed >= 0) {
					elapsed++;
					// With timeout 0 or less, the first tick after reset() already fires the
					// timeout.
					if (elapsed >= timeout) {
						timedOut = true;
						if (listener != null) {
							listener.onTimeout(this);
							// Setting elapsed back to -1 means onTimeout fires once per reset();
							// timedOut stays true until the next reset().
							cancel();
						}
					}
				}
			}
		}
	}

	/**
	 * Blocks the caller until the task and its killer have ended. The task itself gets here when a
	 * state it reports makes the listener disconnect; it joins neither, as it ends after the call.
	 */
	private void close() {
		Log.d("CONNECTOR", "BluetoothConnector close()");
		if (connectTask != null) {
			connectTask.cancel();
			if (Thread.currentThread() != connectTask)
				joinThreads();
		}
	}

	/**
	 * Precondition: connectTask is non-null. The task is joined before the killer, which ends
	 * within one 100 ms poll after the task.
	 */
	private void joinThreads() {
		try {
			connectTask.join();
			connectTask.killer.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("CONNECTOR", "Threads killed");
	}

	/**
	 * The old task is closed before the new one is created. The new one starts itself, using the
	 * static device and listener as they stand now.
	 */
	public void connect() {
		close();
		Log.d("CONNECTOR", "BluetoothConnector connect()");
		connectTask = new ConnectTask(device,timeout,listener);
	}

	public synchronized void setListener(ConnectionStateListener listener) {
		this.listener = listener;
	}

	public boolean isConnected() {
		// This needs both a socket that has not yet been cleared and a last ACL broadcast of
		// CONNECTED. The receiver does not check which device a broadcast names.
		return connectTask != null && connectTask.getSocket() != null
				&& connected;
	}

	public BluetoothSocket getSocket() {
		return connectTask == null ? null : connectTask.getSocket();
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	/**
	 * Clearing the static listener silences the timeout callback and the handler's next capture,
	 * but a running task still reports to its own listener copy.
	 */
	public void disconnect() {
		listener = null;
		close();
		instance = null;
	}
}
