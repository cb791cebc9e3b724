package com.belsalin.netsdk;

import com.brimeza.maziviewer.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Base of every TCP link of the package: one connection at a time, a receive thread that hands
 * the bytes to {@link #handleRecvData(byte[], int)}, a thread-safe send, and a no-data watchdog.
 * <p>
 * The receive thread never synchronizes on this object: the subclasses' synchronized play()
 * methods hold that monitor while they wait for the reply the receive thread delivers.
 * <p>
 * The link counts as connected from a successful {@link #createTCPConnect(String, int)} until
 * {@link #closeConnect()}; when the remote side drops it, or it times out, the socket is closed,
 * {@link NetDataCallback#onDisconnected()} is called and {@link #isConnected()} stays true until
 * the owner closes it. A deliberate close reports nothing.
 */
public abstract class BaseNetControl {
	private static final String TAG = "BaseNetControl";
	/** Connect timeout in milliseconds. */
	private static final int CONNECT_TIMEOUT = 5000;
	/** How often (milliseconds) the receive thread wakes up to check the watchdog. */
	private static final int WATCHDOG_PERIOD = 1000;

	/**
	 * Receives the data of a link. Calls arrive on the link's receive thread; data is a slice of
	 * the receive buffer and is valid only during the call.
	 */
	public interface NetDataCallback {
		enum DataType {
			DATA_TYPE_UNKNOWN,
			DATA_TYPE_FILEHEAD,
			DATA_TYPE_AVDATA,
			DATA_TYPE_IFRAME,
			DATA_TYPE_PFRAME,
			DATA_TYPE_AUDIO
		}

		void onNetData(DataType type, byte[] data, int nOffset, int nValidLength, long nTimestamp);

		/** The link died (remote close, I/O error or no data for the watchdog threshold). */
		void onDisconnected();
	}

	/** Receiver of data and of the disconnect report; written and read on different threads. */
	protected volatile NetDataCallback mCallback;
	/** No-data watchdog in nanoseconds; 0 or less turns it off. */
	protected long mnNoDataThreshold = 0;
	/** Receive buffer size, used at connect time: a 16-byte header plus the largest payload. */
	protected int mnReadBufferLength = 16 + 32767 + 1;
	/** Local port of the current connection. */
	protected int mnLocalPort;
	/** While true the no-data watchdog is suspended. */
	protected volatile boolean mbPause;

	/** Guards mSocket and mOutput. */
	private final Object mSocketLock = new Object();
	/** Serializes writes. */
	private final Object mSendLock = new Object();
	private Socket mSocket;
	private OutputStream mOutput;
	private Thread mRecvThread;

	/**
	 * Connects to host:port (IPv4 address or domain name) and starts the receive thread. An open
	 * connection is closed first, so the object can be used again after closeConnect.
	 *
	 * @return true when connected
	 */
	protected boolean createTCPConnect(String host, int port) {
		// Closing first joins the old receive thread and clears mSocket, so that thread counts its
		// own end as deliberate and reports no disconnect for the old link.
		closeConnect();
		if (host == null || port <= 0 || port > 65535) {
			return false;
		}
		final Socket socket = new Socket();
		final InputStream input;
		final OutputStream output;
		try {
			InetSocketAddress address = new InetSocketAddress(host, port);
			if (address.isUnresolved()) {
				Log.d(TAG, "unresolved host " + host);
				socket.close();
				return false;
			}
			socket.connect(address, CONNECT_TIMEOUT);
			socket.setTcpNoDelay(true);
			// Without a read timeout, read blocks with no data and the watchdog never runs. With
			// it, read throws SocketTimeoutException every WATCHDOG_PERIOD ms and the loop checks
			// the threshold.
			socket.setSoTimeout(WATCHDOG_PERIOD);
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException e) {
			Log.d(TAG, "connect " + host + ":" + port + " failed: " + e);
			try {
				socket.close();
			} catch (IOException e1) {
				// ignored
			}
			return false;
		}

		// The size is taken per connection, so changing mnReadBufferLength affects only later
		// connects. The default is 16 + 32767 + 1 = 32784 bytes.
		final byte[] buffer = new byte[mnReadBufferLength];
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				receiveLoop(socket, input, buffer);
			}
		}, getClass().getSimpleName() + "-recv-" + socket.getLocalPort());
		thread.setDaemon(true);
		// The fields are published before the thread starts, so a link that fails at once still
		// finds mSocket equal to its socket and reports the loss.
		synchronized (mSocketLock) {
			mSocket = socket;
			mOutput = output;
			mnLocalPort = socket.getLocalPort();
			mRecvThread = thread;
		}
		thread.start();
		return true;
	}

	/**
	 * Closes the current connection and unblocks its receive thread. Does nothing when not
	 * connected; reports no disconnect.
	 */
	protected void closeConnect() {
		Socket socket;
		Thread thread;
		synchronized (mSocketLock) {
			socket = mSocket;
			thread = mRecvThread;
			mSocket = null;
			mOutput = null;
			mRecvThread = null;
		}
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// ignored
		}
		// Let the old receive thread finish its last call before a new connection starts.
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(WATCHDOG_PERIOD);
			} catch (InterruptedException e) {
				// This keeps the interrupt status for the caller, since the join was cut short.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * @return true from a successful createTCPConnect until closeConnect, even after the remote
	 *         side dropped the link
	 */
	protected boolean isConnected() {
		synchronized (mSocketLock) {
			return mSocket != null;
		}
	}

	/**
	 * Writes all of data. Safe from any thread; does nothing when not connected or when the write
	 * fails (the receive thread reports a dead link).
	 */
	protected void sendData(byte[] data) {
		if (data == null || data.length == 0) {
			return;
		}
		OutputStream output;
		synchronized (mSocketLock) {
			// The write happens outside mSocketLock, so a slow or blocked write never stalls
			// isConnected or closeConnect. mSendLock alone keeps two messages from interleaving.
			output = mOutput;
		}
		if (output == null) {
			return;
		}
		synchronized (mSendLock) {
			try {
				output.write(data);
				output.flush();
			} catch (IOException e) {
				Log.d(TAG, "send failed: " + e);
			}
		}
	}

	/**
	 * Handles received bytes. On entry data[0..nLength) holds the tail returned last time followed
	 * by the new bytes. The override moves any unconsumed tail to data[0..) and returns its length;
	 * the next bytes are read into data[ret..).
	 */
	protected abstract int handleRecvData(byte[] data, int nLength);

	private void receiveLoop(Socket socket, InputStream input, byte[] buffer) {
		int nRemain = 0;
		long lastDataTime = System.nanoTime();
		String reason = null;
		try {
			while (true) {
				if (nRemain >= buffer.length) {
					// A frame larger than the buffer can never complete: drop it.
					Log.w(TAG, "receive buffer full (" + buffer.length + " bytes), data dropped");
					nRemain = 0;
				}
				int nRead;
				try {
					// New bytes go after the tail kept from the last handleRecvData call.
					nRead = input.read(buffer, nRemain, buffer.length - nRemain);
				} catch (SocketTimeoutException e) {
					// The volatile field is read once, so the comparison and the log message use
					// the same value.
					long threshold = mnNoDataThreshold;
					if (mbPause || threshold <= 0) {
						// While paused or off, the clock is reset, so the paused time does not
						// trip the watchdog right after resuming.
						lastDataTime = System.nanoTime();
					} else if (System.nanoTime() - lastDataTime > threshold) {
						reason = "no data for " + threshold / 1000000L + " ms";
						break;
					}
					continue;
				}
				if (nRead < 0) {
					reason = "closed by remote";
					break;
				}
				if (nRead == 0) {
					continue;
				}
				lastDataTime = System.nanoTime();
				nRemain = handleRecvData(buffer, nRemain + nRead);
				// A negative return counts as no tail.
				if (nRemain < 0) {
					nRemain = 0;
				}
			}
		} catch (IOException e) {
			reason = e.toString();
		} catch (RuntimeException e) {
			reason = e.toString();
			e.printStackTrace();
		}

		boolean deliberate;
		synchronized (mSocketLock) {
			// When closeConnect or a new connect has replaced mSocket, the end is deliberate.
			// Otherwise mSocket keeps this socket, so isConnected stays true until the owner
			// closes.
			deliberate = mSocket != socket;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// ignored
		}
		if (!deliberate) {
			Log.d(TAG, getClass().getSimpleName() + " link lost: " + reason);
			NetDataCallback callback = mCallback;
			if (callback != null) {
				callback.onDisconnected();
			}
		}
	}
}
