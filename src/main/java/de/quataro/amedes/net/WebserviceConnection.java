/*
 * Sends one JSON POST through HttpConnection and turns the Handler messages that come back into
 * listener callbacks. A successful body is wrapped in a WebserviceResponse before it reaches
 * connectionDidLoadResponse. An error message, or any unrecognised message, becomes
 * connectionError.
 */
package de.quataro.amedes.net;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.quataro.amedes.net.httpclient.HttpConnection;

public class WebserviceConnection {
	private static final String WEBSERVICE_URL = "https://www.webservice.example/app/get.htm";

	@SuppressLint("HandlerLeak")
	private class WebserviceConnectionHandler extends Handler {
		WebserviceConnectionListener connectionListener;

		public WebserviceConnectionHandler(
				WebserviceConnectionListener connectionListener) {
			this.connectionListener = connectionListener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The start message is only logged, and the listener is not called.
			case HttpConnection.DID_START: {
				Log.d(WebserviceConnectionHandler.class.getName() , "Connection did start");

				break;
			}
			case HttpConnection.DID_SUCCEED: {
				// On success, msg.obj is expected to hold the response body as a String. Any other
				// type fails this cast.
				String json = (String) msg.obj;

				Log.d(WebserviceConnectionHandler.class.getName() , "Connection response received: " + json);

				WebserviceResponse response = new WebserviceResponse(json);
				connectionListener.connectionDidLoadResponse(response);

				break;
			}
			case HttpConnection.DID_ERROR: {
				// On error, msg.obj is expected to hold the Exception.
				Exception e = (Exception) msg.obj;

				Log.e(WebserviceConnectionHandler.class.getName() , "Connection did error: "+e.getMessage());

				connectionListener.connectionError();

				break;
			}
			// Unknown message codes are reported to the listener as errors.
			default: {
				Log.d(WebserviceConnectionHandler.class.getName() , "Connection did receive unknown message");
				connectionListener.connectionError();
			}
			}
		}
	}

	public interface WebserviceConnectionListener {
		public void connectionError();

		public void connectionDidLoadResponse(WebserviceResponse response);
	}

	private HttpConnection httpConnection;

	public WebserviceConnection(WebserviceConnectionListener connectionListener) {
		// Each connection gets its own handler, which holds the listener passed in here.
		httpConnection = new HttpConnection(new WebserviceConnectionHandler(connectionListener));
	}

	/**
	 * Every action is posted to the same URL, WEBSERVICE_URL unless the system property
	 * webservice.url names another. The action name travels inside the JSON body.
	 */
	public void sendRequest(WebserviceRequest request) {
		String strUrl = System.getProperty("webservice.url", WEBSERVICE_URL);
		Log.d(WebserviceConnection.class.getName() , "Start request for url: "+strUrl);

		httpConnection.post(strUrl,request.getPostData());
	}

	public void cancel() {
		if (httpConnection != null) {
			Log.d(WebserviceConnectionHandler.class.getName() , "Cancel request");
		}
	}

}
