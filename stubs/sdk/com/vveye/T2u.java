package com.vveye;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the VVEYE P2P tunnel library com.vveye.T2u (a native SDK jar the app links; not
 * available here). Written from its callers (Account.java, Device.java) only.
 * <p>
 * Init makes Status() report 1 (connected to the relay). AddPortV3 opens a listening port on
 * 127.0.0.1 that forwards every accepted TCP connection to remoteIp:remotePort, pumping bytes
 * both ways; the device id is only logged. PortStatus is 1 while the target accepts a TCP
 * connect. DelPort closes the port and its open connections.
 */
public final class T2u {
	private static final int CONNECT_TIMEOUT = 3000;

	private static volatile boolean sInit;
	private static final Map<Integer, Tunnel> sTunnels = new ConcurrentHashMap<Integer, Tunnel>();

	private T2u() {
	}

	/** Initialises the library with the relay server, its port and a key. */
	public static void Init(String server, char port, String key) {
		sInit = true;
		System.out.println("T2u: Init " + server + ":" + (int) port);
	}

	/** @return 1 once Init ran, else 0 */
	public static int Status() {
		return sInit ? 1 : 0;
	}

	/**
	 * Maps remoteIp:remotePort (of the device vvId) to a local port.
	 *
	 * @param localPort the local port to open, 0 for any
	 * @return the local port, or -1 on failure
	 */
	public static int AddPortV3(String vvId, String unused, String remoteIp, char remotePort, char localPort) {
		if (!sInit || remoteIp == null || remotePort == 0) {
			return -1;
		}
		try {
			ServerSocket server = new ServerSocket();
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
			Tunnel tunnel = new Tunnel(server, remoteIp, remotePort);
			sTunnels.put(server.getLocalPort(), tunnel);
			tunnel.start();
			System.out.println("T2u: " + vvId + " " + remoteIp + ":" + (int) remotePort
					+ " -> 127.0.0.1:" + server.getLocalPort());
			return server.getLocalPort();
		} catch (IOException e) {
			System.out.println("T2u: AddPortV3 failed: " + e);
			return -1;
		}
	}

	/** @return 1 while the target of the mapped port accepts a TCP connect, else 0 */
	public static int PortStatus(char localPort) {
		Tunnel tunnel = sTunnels.get((int) localPort);
		if (tunnel == null) {
			return 0;
		}
		Socket probe = new Socket();
		try {
			probe.connect(new InetSocketAddress(tunnel.mRemoteIp, tunnel.mRemotePort), CONNECT_TIMEOUT);
			return 1;
		} catch (IOException e) {
			return 0;
		} finally {
			closeQuietly(probe);
		}
	}

	/** Removes the mapping and closes its connections. */
	public static void DelPort(char localPort) {
		Tunnel tunnel = sTunnels.remove((int) localPort);
		if (tunnel != null) {
			tunnel.close();
			System.out.println("T2u: DelPort " + (int) localPort);
		}
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// ignored
		}
	}

	/** One mapped port: an accept thread and two pump threads per connection. */
	private static final class Tunnel {
		final ServerSocket mServer;
		final String mRemoteIp;
		final int mRemotePort;
		final Set<Socket> mSockets = ConcurrentHashMap.newKeySet();

		Tunnel(ServerSocket server, String remoteIp, int remotePort) {
			mServer = server;
			mRemoteIp = remoteIp;
			mRemotePort = remotePort;
		}

		void start() {
			daemon(new Runnable() {
				@Override
				public void run() {
					acceptLoop();
				}
			}, "T2u-accept-" + mServer.getLocalPort());
		}

		void close() {
			try {
				mServer.close();
			} catch (IOException e) {
				// ignored
			}
			for (Socket socket : mSockets) {
				closeQuietly(socket);
			}
			mSockets.clear();
		}

		private void acceptLoop() {
			while (!mServer.isClosed()) {
				final Socket local;
				try {
					local = mServer.accept();
				} catch (IOException e) {
					break;
				}
				final Socket remote = new Socket();
				try {
					remote.connect(new InetSocketAddress(mRemoteIp, mRemotePort), CONNECT_TIMEOUT);
					remote.setTcpNoDelay(true);
					local.setTcpNoDelay(true);
				} catch (IOException e) {
					closeQuietly(local);
					closeQuietly(remote);
					continue;
				}
				mSockets.add(local);
				mSockets.add(remote);
				pump(local, remote);
				pump(remote, local);
			}
		}

		/** Copies from one socket to the other; at the end closes both. */
		private void pump(final Socket from, final Socket to) {
			daemon(new Runnable() {
				@Override
				public void run() {
					byte[] buffer = new byte[16 * 1024];
					try {
						InputStream in = from.getInputStream();
						OutputStream out = to.getOutputStream();
						int n;
						while ((n = in.read(buffer)) >= 0) {
							out.write(buffer, 0, n);
							out.flush();
						}
					} catch (IOException e) {
						// the link ended
					}
					closeQuietly(from);
					closeQuietly(to);
					mSockets.remove(from);
					mSockets.remove(to);
				}
			}, "T2u-pump-" + from.getPort() + "-" + to.getPort());
		}

		private static void daemon(Runnable runnable, String name) {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			thread.start();
		}
	}
}
