/*
 * Downloads one URL into a byte array with OkHttp, retrying failed attempts, and reports the
 * outcome of the last attempt to a ResultListener. The URL, timeout, retry, gzip and listener
 * setters are meant to be called before the task runs. doInBackground stores succeeded, gaveUp,
 * resultCode, the body and timing in fields. onPostExecute hands the first three to the listener,
 * and the caller then reads the body with getResponseBytes or getResponseText.
 */
package kr.co.sysavan.sspatcher;

import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

/**
 * Http 파일 하나 다운로드 하는 처리.
 * 
 * 파일을 저장하지는 않는다. 바이트 배열로만 다운로드해 놓는다.
 *
 */
public class HttpDownloadTask extends BackgroundTask<Long, Long, Long> {
	public static final int DEFAULT_STATUS = 0;
	
	public static final int CONNECT_TIMEOUT_MS = 10000;
	public static final int READ_TIMEOUT_MS = 10000;

	public static final int DEFAULT_RETRIES = 1; // 기본 재시도 횟수

	/**
	 * This client is shared by every task that keeps the default timeouts; doInBackground builds a
	 * separate client only when they differ.
	 */
	private static final OkHttpClient DEFAULT_CLIENT = HttpClientProvider.createClient(CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);

	private String url = null;
	private int connectTimeout = CONNECT_TIMEOUT_MS;
	private int readTimeout = READ_TIMEOUT_MS;
	private ResultListener listener = null;
	private int resultCode = -1;
	private boolean succeeded = false;
	private boolean gaveUp = false;

	private byte[] responseBytes = null;	// 결과물. succeeded == false이면 무효한 값.
	private boolean acceptGzip = false;
	private int maxRetries = DEFAULT_RETRIES; // 다운로드 실패시 최대 재시도 횟수
	private int attemptCount = 0;		// 시도 회수
	private TimingStats timing = new TimingStats();

	public HttpDownloadTask() {
	}
	
	public HttpDownloadTask(String url) {
		applyUrl(url);
	}

	private void applyUrl(String url) {
		this.url = url;
		// Setting a URL always turns gzip back on, so setAcceptGzip(false) only takes effect if
		// called after setUrl.
		this.setAcceptGzip(true);
	}

	@Override
	protected Long doInBackground(Long... params) {

		do {
			// These per-attempt locals are copied to the fields after each attempt, so the
			// listener sees only the last attempt's outcome. A resultCode of -1 means no response
			// arrived.
			int resultCode = -1;
			boolean succeeded = false;
			boolean gaveUp = false;

			Response response = null;
			ResponseBody responseBody = null;
			InputStream responseInputStream = null;

			try {
				long stepBeginTime = System.currentTimeMillis();
				
				OkHttpClient client = DEFAULT_CLIENT;
				// For example, setTimeouts(5000, 10000) makes a new client on every attempt.
				if(connectTimeout != CONNECT_TIMEOUT_MS || readTimeout != READ_TIMEOUT_MS) {
					// 초기생성된 타임아웃 값이 아니라면 새로 만들어야 한다.
					client = HttpClientProvider.createClient(connectTimeout, readTimeout);
				}
				Request.Builder builder = new Request.Builder();
				// FORCE_NETWORK skips any response cache, so each attempt goes to the server.
				builder.url(url).cacheControl(CacheControl.FORCE_NETWORK);
				if(acceptGzip == true) {
					// Because this header is added by hand, OkHttp leaves the body compressed,
					// which is why the stream is wrapped in GZIPInputStream below.
					builder.addHeader("Accept-Encoding", "gzip");
				}

				response = client.newCall(builder.build()).execute();
				resultCode = response.code();
				
				// This covers the time from client selection until execute returns with the
				// response headers.
				timing.connectMillis = System.currentTimeMillis() - stepBeginTime;

				// Non-success status codes leave succeeded false but are not gaveUp, so they are
				// retried like other errors and only resultCode tells them apart; their response is
				// closed unread.
				if (response.isSuccessful()) {
					stepBeginTime = System.currentTimeMillis();
					responseBody = response.body();
					responseInputStream = responseBody.byteStream();
					String contentEncoding = response.header("Content-Encoding");
					if("gzip".equalsIgnoreCase(contentEncoding)) {
						try {
							responseInputStream = new GZIPInputStream(responseInputStream);
						} catch (Exception e) {
							// If the gzip header cannot be read, the error is logged and reading
							// continues on the undecoded stream.
							Logger.error("sspatcher", "", e);
						}
					}

					// succeeded is set only after the whole body has been read, so an IOException
					// here leaves succeeded false and the attempt is retried.
					responseBytes = readAll(responseInputStream);
					timing.readMillis = System.currentTimeMillis() - stepBeginTime;
					
					succeeded = true;
				} else {
					response.close();
				}
			} catch (SocketTimeoutException timeout) {
				// 타임아웃은 로그 없이 gaveUp으로 표시
				gaveUp = true;
			} catch (Exception e) {
				Logger.error("sspatcher", "", e);
			} finally {
				// The stream and then the body are closed on every path, including after an
				// exception; non-success responses were already closed above.
				if (responseInputStream != null) {
					try {
						responseInputStream.close();
					} catch (Exception e) {
						Logger.error("sspatcher", "", e);
					}
				}
				if (responseBody != null) {
					try {
						responseBody.close();
					} catch (Exception e) {
						Logger.error("sspatcher", "", e);
					}
				}
			}
			
			++this.attemptCount;    // 카운팅 한다.

			this.succeeded = succeeded;
			// gaveUp marks a socket timeout only; it does not stop the retries and is simply
			// reported.
			this.gaveUp = gaveUp;
			this.resultCode = resultCode;

			// 성공시 {@link postExecute()}에서 처리.
			// 실패시도 postExecute()에서 처리됨.
			if (this.succeeded == true) {
				break;
			}
			
			// 재시도. 재시도 할 경우 로그 남김
			if (this.attemptCount <= this.maxRetries) {
				Logger.error("sspatcher", 
						String.format(Locale.US, "Retry donwload. (%d/%d) url: %s", this.attemptCount, this.maxRetries, this.url));
			}
		} while (this.attemptCount <= this.maxRetries);

		// The return value carries nothing; the outcome is kept in the fields read by
		// onPostExecute and the getters.
		return null;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public void setTimeouts(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	protected void onPostExecute(Long result) {
		super.onPostExecute(result);
		if (this.listener != null) {
			listener.onResult(this.resultCode, this.succeeded,
					this.gaveUp);
		}
	}

	public void setUrl(String url) {
		applyUrl(url);
	}

	@Deprecated
	public void setUrlAndTimeouts(String url, int connectTimeout,
			int readTimeout) {
		// This keeps DEFAULT_RETRIES, which allows one retry after the first attempt.
		this.setUrlTimeoutsRetries(url, connectTimeout, readTimeout,
				HttpDownloadTask.DEFAULT_RETRIES);
	}

	@Deprecated
	public void setUrlTimeoutsRetries(String url, int connectTimeout,
			int readTimeout, int maxRetries) {
		applyUrl(url);
		setTimeouts(connectTimeout, readTimeout);
		setMaxRetries(maxRetries);
	}
	
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, holding the whole body in
	 * memory. An IOException propagates to the catch in doInBackground.
	 */
	byte[] readAll(InputStream i) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = i.read(b)) != -1) {
			bo.write(b, 0, n);
		}
		
		return bo.toByteArray();
	}

	/**
	 * @param acceptGzip the acceptGzip to set
	 */
	public void setAcceptGzip(boolean acceptGzip) {
		this.acceptGzip = acceptGzip;
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Cancelling the task ends in this exception, thrown after the base class handling has
		// run.
		throw new IllegalStateException("Don't use cancel! Yet implemented ");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * @return the responseBytes
	 */
	public byte[] getResponseBytes() {
		return responseBytes;
	}
	
	public String getResponseText() {
		if(responseBytes != null) {
			// The bytes are decoded with the platform default charset; when nothing was downloaded
			// the result is "" rather than null.
			return new String(responseBytes);
		}
		return "";
	}

	public static class TimingStats {
		public long connectMillis = 0; // 연결 소요시간 + 결과 응답보내는 시간 등이 포함되어 있는 듯
		public long readMillis = 0; // response byte 읽어오는 데 걸린 시단

		public long getTotalMillis() {
			return connectMillis + readMillis;
		}
	}

	public TimingStats getTiming() {
		return timing;
	}

	public interface ResultListener {
		/**
		 * resultState is the HTTP status of the last attempt, or -1 when no response arrived.
		 */
		public void onResult(int resultState, Boolean succeeded,
				Boolean gaveUp);
	}
}
