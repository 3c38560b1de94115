package app.sysavan.api;

import android.content.Context;

import e.c0;
import e.d0;
import e.e0;
import e.z;

import java.io.IOException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;

/**
 * Runs a single request on whatever executor it is submitted to. The callback runs on that
 * background thread.
 */
class HttpTask extends BackgroundTask<Long, Long, Long> {

	private d0 body = null;
	private String url = "";
	private HttpCallback callback = null;
	private z client = null;
	private Context context;

	public HttpTask(Context context, z client) {
		this.context = context;
		this.client = client;
	}

	@Override
	protected Long doInBackground(Long... params) {
		try {
			// The connectivity check is skipped when there is no context, which can happen if init
			// was never called.
			if (context != null) {
				if (!PatchManager.isNetworkConnected(context)) {
					throw new IllegalStateException("Network is not available");
				}
			}

			c0.a_2 builder = new c0.a_2().b(url);
			if (body != null) {
				builder.c(body);
			}
			c0 request = builder.a();

			e0 response = client.a(request).t();
			// Any non-success HTTP status is turned into an exception, so it reaches the failure
			// path.
			if (!response.A()) {
				throw new IOException(
						"Unexpected HTTP response: " + response.w() + " " + response.B());
			}

			String data = response.s().y();

			// If the success callback throws, control drops into the catch and the callback is
			// called a second time with false.
			callback.onResponse(true, data);
		}
		catch (Exception e) {
			Logger.log("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
			// Any exception thrown by the failure callback is swallowed so it cannot escape the
			// background task.
			try {
				callback.onResponse(false, null);
			}
			catch (Exception e2) {
			}
		}
		return null;
	}

	public interface HttpCallback {
		void onResponse(boolean success, String result);
	}

	public void configure(String url, d0 body, HttpCallback callback) {
		this.body = body;
		this.url = url;
		this.callback = callback;
	}
}
