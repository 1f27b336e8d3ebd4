/*
 * Client for a text protocol on a loopback TCP port. connect opens the socket and starts a
 * TcpWorker thread, which appends every byte it reads to a list shared with the caller's thread
 * under lock. getOpened sends a command, then polls that list for a one-byte reply. close shuts
 * the socket and joins the worker, then drops any queued bytes. The worker clears the connected
 * flag when the stream ends or a read fails.
 */
package com.obvonex.drivers.cashdrawer;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Client side of the local cash-drawer link. Text commands go out through the writer, one a line,
 * and reply bytes are gathered by a background reader thread.
 */
public class Device {
	private Socket	 socket;
	private PrintWriter writer;
	private TcpWorker worker;
	private boolean connected = false;
	private final Object lock = new Object();
	/**
	 * Queue filled by the reader thread through addData and drained by getData; every access holds
	 * lock.
	 */
	private List<Byte> data = new ArrayList<>();

	public void connect(int port) throws IOException {
		socket = new Socket("127.0.0.1", port);
		// Autoflush is on, so each println goes out at once.
		writer = new PrintWriter(socket.getOutputStream(), true);
		worker = new TcpWorker(socket.getInputStream());
		connected = true;
		worker.start();
	}

	public void close() {
	    if (socket != null) {
	        try {
                // Closing the socket first makes a read blocked in the worker fail, so the join
                // below can return; setting the cancel flag alone would not wake that read.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (worker != null) {
            worker.cancel();
            try {
                worker.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
		connected = false;
		worker = null;
		socket = null;
		clearData();
	}

	public boolean isConnected() {
		return connected;
	}

	public void openDrawer() {
		writer.println("openDrawer");
		writer.flush();
	}

	public boolean getOpened() {
		writer.println("getOpened");
		writer.flush();

		long start = System.currentTimeMillis();
		long end = start +  5000;  // 5 sec
		// Busy-polls without sleeping until one byte is queued. A reply of 1 gives true; any other
		// byte, or no byte within 5000 ms, gives false.
		while (System.currentTimeMillis() <= end) {
			byte[] data = getData(1);
			if (data != null && data.length == 1) {
				return data[0] == 1;
			}
		}
		return false;
	}

	private class TcpWorker extends Thread {
		private InputStream inStream = null;
		private volatile boolean canceled = false;

		TcpWorker(InputStream in) {
			inStream = in;
		}

		void cancel() {
			canceled = true;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (!canceled) {
					int count = inStream.read(buffer);
					// read returns -1 at end of stream and cannot return 0 for a non-empty buffer,
					// so this branch means the peer closed the link.
					if (count <= 0) {
						connected = false;
						break;
					}

					byte[] received = new byte[count];
					System.arraycopy(buffer, 0, received, 0, count);
					addData(received);
				}
			} catch (Throwable e) {
				connected = false;
			}
		}
	}

	private void addData(byte[] data) {
		synchronized (lock) {
			for (byte aData : data) {
				this.data.add(aData);
			}
		}
	}

	private byte[] getData(int size) {
		byte[] res;
		synchronized (lock) {
			// Takes at most size bytes from the front; an empty queue yields an empty array, not
			// null.
			res = new byte[Math.min(data.size(), size)];
			for (int i = 0; i < res.length; i++) {
				res[i] = data.remove(0);
			}
		}
		return res;
	}

	private void clearData() {
		synchronized (lock) {
			data.clear();
		}
	}
}
