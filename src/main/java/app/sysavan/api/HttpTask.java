/*
 * Runs one HTTP request and reports the outcome through a callback. ApiFacade.request creates an
 * instance and calls configure with the URL, an optional body and the callback; the API class then
 * starts it with executeOnExecutor. doInBackground checks connectivity and sends a POST when a
 * body is set, a GET otherwise. It then calls the callback once, with either the body text or a
 * failure.
 */
package app.sysavan.api;

import android.content.Context;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.IOException;

import kr.co.sysavan.sspatcher.BackgroundTask;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.PatchManager;

class HttpTask extends BackgroundTask<Long, Long, Long> {

	private RequestBody body = null;
	private String url = "";
	private HttpCallback callback = null;
	private OkHttpClient client = null;
	private Context context;

	public HttpTask(Context context, OkHttpClient client) {
		this.context = context;
		this.client = client;
	}

	@Override
	protected Long doInBackground(Long... params) {
		boolean answered = false;
		try {
			// Without a context the connectivity check is skipped and the request is attempted
			// directly.
			if (context != null) {
				if (!PatchManager.isNetworkConnected(context)) {
					throw new IllegalStateException("Network is not available");
				}
			}

			Request.Builder builder = new Request.Builder().url(url);
			if (body != null) {
				builder.post(body);
			}
			Request request = builder.build();

			Response response = client.newCall(request).execute();
			// A non-2xx status is turned into an exception, so it takes the same path as network
			// errors and reports onResponse(false, null).
			if (!response.isSuccessful()) {
				response.close();
				throw new IOException(
						"Unexpected HTTP response: " + response.code() + " " + response.message());
			}

			String data = response.body().string();

			// If the success callback throws, control drops into the catch, which only logs it.
			answered = true;
			callback.onResponse(true, data);
		}
		catch (Exception e) {
			Logger.log("ssapi", String.format("httpRequest exception : %s", e.getMessage()));
			try {
				if (!answered) {
					callback.onResponse(false, null);
				}
			}
			catch (Exception e2) {
			}
		}
		// All output goes through the callback, so callers never use the returned null.
		return null;
	}

	public interface HttpCallback {
		void onResponse(boolean success, String result);
	}

	public void configure(String url, RequestBody body, HttpCallback callback) {
		this.body = body;
		this.url = url;
		this.callback = callback;
	}
}
