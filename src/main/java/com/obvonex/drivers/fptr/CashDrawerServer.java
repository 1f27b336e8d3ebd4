/*
 * Serves the cash-drawer text protocol on a loopback port. run accepts connections until the
 * server socket closes, and each connection gets its own reader thread. That thread answers
 * "getOpened" with one byte (1 if the driver reports the drawer opened, else 0) and triggers
 * OpenDrawer on "openDrawer". Both driver calls synchronize on the FiscalPrinterImpl object, so
 * they run one at a time with any other code that locks it. cancel stops accepting, waits for run
 * to finish, then closes and joins every client.
 */
package com.obvonex.drivers.fptr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class CashDrawerServer extends Thread {
	private ServerSocket server;
	private FiscalPrinterImpl fptr;
	private List<ClientConnection> clients = new ArrayList<ClientConnection>();
	private int port;

	public CashDrawerServer(FiscalPrinterImpl fptr, int port) throws IOException {
		this.port = port;
		this.fptr = fptr;
		server = new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1"));
	}

	@Override
	public void run() {
		try {
			while (true) {
				// The ClientConnection constructor starts its thread itself, so the loop goes
				// straight back to accept.
				ClientConnection client = new ClientConnection(server.accept());
				clients.add(client);
			}
		} catch (IOException e) {
			return;
		}
	}

	public void cancel() {
		try {
			// Closing the server socket makes the blocked accept throw and run return; joining
			// before the loop means the client list no longer grows while it is walked.
			server.close();
			this.join();
			for (ClientConnection client : clients) {
				client.close();
				client.join();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private class ClientConnection extends Thread {
		private Socket socket;
		private InputStream inStream;
		private OutputStream outStream;
		private boolean canceled = false;

		ClientConnection(Socket socket) throws IOException {
			this.socket = socket;
			inStream = this.socket.getInputStream();
			outStream = this.socket.getOutputStream();
			this.start();
		}

		void close() {
			canceled = true;
			if (socket != null) {
			    try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}

		@Override
		public void run() {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				while (!canceled) {
					// Each command is one line, taken whole however the reads fall.
					String data = reader.readLine();
					if (data == null) {
						// End of stream becomes an exception so the finally block closes the
						// socket.
						throw new IOException("not readed");
					}
					// Lines other than the two commands get no reply and no action.
					if (data.equals("getOpened")) {
						synchronized (fptr) {
							byte[] buffer = new byte[1];
							buffer[0] = fptr.getFptr().get_DrawerOpened() ? (byte)1 : 0;
							outStream.write(buffer);
							outStream.flush();
						}
					} else if (data.equals("openDrawer")) {
						synchronized (fptr) {
							fptr.getFptr().OpenDrawer();
						}
					}
				}
			} catch (IOException ignored) {
				// the socket is closed below
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
