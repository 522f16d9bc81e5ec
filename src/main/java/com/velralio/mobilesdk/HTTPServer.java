/*
 * Runs a one-shot HTTP listener on a background thread that waits for a client whose request line
 * names the expected path, replies with a 200 status line and reports that client's address.
 * HTTPServer.run starts HttpServerRunner on a new thread. The runner binds the port and posts
 * created, then accepts connections, parses each through Request and closes those whose path
 * differs. All three listener callbacks are posted to the main looper, so the handler runs on the
 * UI thread rather than the server thread. A timeout reports TIME_OUT, any other I/O failure
 * reports FAILED_TO_CREATE, and the finally block closes the sockets on every exit.
 */
package com.velralio.mobilesdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class HTTPServer {
	
	private final HttpServerRunner mHttpServerRunner;
	
	/**
	 * Only builds the runner; no socket is opened until run is called.
	 */
	HTTPServer(boolean isP2PNetwork, String path, int port, int timeout, HTTPServerResponseHandler listener) {
		mHttpServerRunner = new HttpServerRunner(isP2PNetwork, path, port, timeout, listener);
	}
	
	void run() {
		new Thread(mHttpServerRunner).start();
	}
	
	public enum ErrorReason {
		TIME_OUT,
		FAILED_TO_CREATE
	}
	
	interface HTTPServerResponseHandler {
		void created(String path, int port, boolean isP2PNetwork);
		void complete(String hostAddress, int port, boolean isP2PNetwork);
		void error(ErrorReason errorReason, int port, boolean isP2PNetwork);
	}
	
	private class HttpServerRunner implements Runnable {
		
		private static final String CRLF = "\r\n";
		
		private final boolean mIsP2PNetwork;
		private final String mPath;
		private final int mPort;
		private final int mTimeout;
		private final HTTPServerResponseHandler mListener;
		/**
		 * Every callback is posted through this handler, so listener methods never run on the
		 * server thread.
		 */
		private final Handler mMainHandler = new Handler(Looper.getMainLooper());
		
		HttpServerRunner(boolean isP2PNetwork, String path, int port, int timeout, HTTPServerResponseHandler listener) {
			this.mIsP2PNetwork = isP2PNetwork;
			this.mPath = path;
			this.mPort = port;
			this.mTimeout = timeout;
			this.mListener = listener;
		}
		
		@Override
		public void run() {
			Socket socket = null;
			ServerSocket serverSocket = null;
			try {
				Log.i("BLEHttpServer", "ServerSocket try accept");
				serverSocket = new ServerSocket(mPort);
				// The timeout covers each accept call and each client's request on its own, so
				// every non-matching client restarts the wait.
				serverSocket.setSoTimeout(mTimeout);
				
				// Posted only after the bind and timeout setup succeed, so created is reported
				// only for a port that is actually listening; a bind failure skips it and reports
				// FAILED_TO_CREATE.
				postCreated();
				
				boolean isRequestFromRicohMFP = false;
				while (!isRequestFromRicohMFP) {
					// Throws SocketTimeoutException if no client connects within mTimeout
					// milliseconds, which ends the loop with TIME_OUT. A timeout of 0 waits
					// indefinitely.
					socket = serverSocket.accept();
					socket.setSoTimeout(mTimeout);
					Request request = new Request(socket);
					// A null path, from an empty or unparseable request, never equals mPath, so
					// that client is closed and the loop keeps waiting.
					isRequestFromRicohMFP = mPath.equals(request.getPath()); 
					if (!isRequestFromRicohMFP) {
						Log.i("BLEHttpServer", "ServerSocket accepted from other device");
						// Passing null for the server socket keeps the listener open for the next
						// accept.
						closeSocket(socket, null);
					}
				}
				
				Log.i("BLEHttpServer", "ServerSocket accepted from RICOH device");
				// Sends only the status line, and the finally block closes the connection right
				// after.
				BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
				bw.write("HTTP/1.1 200 OK" + CRLF);
				bw.flush();
				// The address is read here, before the finally block closes the socket.
				postComplete(socket.getInetAddress().getHostAddress());
				
			} catch (SocketTimeoutException e) {
				Log.w("BLEHttpServer", "HttpServerRunner#run", e);
				postError(ErrorReason.TIME_OUT);
			} catch (IOException e) {
				Log.w("BLEHttpServer", "HttpServerRunner#run", e);
				postError(ErrorReason.FAILED_TO_CREATE);
			} finally {
				// socket holds the last accepted client, which may already be closed after a
				// non-matching request; closing a closed socket has no effect.
				closeSocket(socket, serverSocket);
			}
		}
		
		private void postComplete(final String hostAddress) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.complete(hostAddress, mPort, mIsP2PNetwork);
				}
			});
		}
		
		private void postError(final ErrorReason errorReason) {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.error(errorReason, mPort, mIsP2PNetwork);
				}
			});
		}
		
		private void postCreated() {
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.created(mPath, mPort, mIsP2PNetwork);
				}
			});
		}
		
		private void closeSocket(Socket socket, ServerSocket serverSocket) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (serverSocket != null) {
				try {
					serverSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		private class Request {
			private static final int MAX_HEADER_SIZE = 16384;
			/**
			 * Captures method, target and version; for "GET /abc HTTP/1.1", group 2 is "/abc".
			 */
			private final Pattern COMMAND = Pattern.compile("^(\\w+)\\s+(.+?)\\s+HTTP/([\\d.]+)$");
			private String mPath;
			private InputStream mInputStream;
			
			Request(Socket sock) throws IOException {
				mInputStream = sock.getInputStream();
				try {
					header();
				} catch (IOException e) {
					// A client that resets or sends nothing within the timeout leaves mPath null,
					// so it is closed like any non-matching request.
				}
			}
			
			String getPath() {
				return mPath;
			}
			
			/**
			 * Reads one byte at a time until CRLFCRLF. On end of stream or oversize input it
			 * returns early, and on a read error or timeout it throws, leaving mPath null, so the
			 * request fails to match.
			 */
			private void header() throws IOException {
				// Starts at 2000 bytes and doubles when full. Traced: 2000, 4000, 8000, 16000,
				// 32000; once index 31999 exceeds MAX_HEADER_SIZE, reading stops with no path.
				byte[] buff = new byte[2000];
				int i = 0;
				while (true) {
					int c = mInputStream.read();
					if (c < 0) {
						return;
					}
					buff[i] = (byte) c;
					// The last four bytes are compared only once at least five bytes have been
					// read.
					if (i > 3) {
						if ((buff[i-3] == CRLF.charAt(0)) && (buff[i-2] == CRLF.charAt(1))
								&& (buff[i-1] == CRLF.charAt(0)) && (buff[i] == CRLF.charAt(1))) {
							break;
						}
					}
					if (i == buff.length - 1) {
						if (i > MAX_HEADER_SIZE) {
							return;
						}
						byte[] nBuff = new byte[buff.length * 2];
						System.arraycopy(buff, 0, nBuff, 0, i + 1);
						buff = nBuff;
					}
					++i;
				}
				// i is on the final LF, so i - 1 keeps the last line's CRLF (at i - 3 and i - 2)
				// and excludes the terminating blank line.
				createHeader(buff, i - 1);
			}
			
			/**
			 * Scans for the first CRLF and matches the text before it as the request line; the
			 * remaining header lines are ignored.
			 */
			private void createHeader(byte[] buff, int len) {
				int r = 0;
				while (r < len) {
					if (r > 2) {
						if ((buff[r-1] == CRLF.charAt(0)) && (buff[r] == CRLF.charAt(1))) {
							// buff[r-1] is the CR, so the string excludes the line ending.
							Matcher m = COMMAND.matcher(new String(buff, 0, r - 1));
							if (m.matches()) {
								mPath = m.group(2);
							}
							// Stops after the first line whether it matched or not, so a malformed
							// request line leaves mPath null.
							break;
						}
					}
					++r;
				}
			}
		}
	}
}
