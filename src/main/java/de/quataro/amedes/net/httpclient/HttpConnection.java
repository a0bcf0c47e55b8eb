/*
 * Sends one JSON POST per call on a new thread and reports to the Handler given at construction,
 * so the results run on that handler's looper. Each call first sends DID_START. It then sends
 * either DID_SUCCEED with the whole response body as a String in obj, or DID_ERROR with the
 * exception.
 */
package de.quataro.amedes.net.httpclient;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a JSON text on its own thread and reports to the handler: 0 on start, 2 with the
 * response text, 1 with the exception.
 */
public class HttpConnection {

	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;

	private final Handler handler;

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	public void post(final String url, final String data) {
		new Thread() {
			@Override
			public void run() {
				// This is sent from the worker thread before connecting, so the receiver can show
				// progress while the request runs.
				handler.sendMessage(Message.obtain(handler, DID_START));
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(data.getBytes("UTF-8"));
					out.close();
					// getInputStream throws for an HTTP error status, so such a response ends in
					// DID_ERROR instead of its body being delivered.
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					// The loop reads until read returns -1 and copies only the n bytes filled on
					// each pass.
					for (int n; (n = in.read(buffer)) != -1;) {
						body.write(buffer, 0, n);
					}
					in.close();
					connection.disconnect();
					handler.sendMessage(Message.obtain(handler, DID_SUCCEED, body.toString("UTF-8")));
				} catch (Exception e) {
					// Any failure, from a malformed URL to an unreachable host, arrives as the
					// exception in obj.
					handler.sendMessage(Message.obtain(handler, DID_ERROR, e));
				}
			}
		}.start();
	}
}
