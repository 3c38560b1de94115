/*
 * Keeps one OkHttpClient created at class load and hands it out. createClient derives clients with
 * millisecond timeouts from it via newBuilder, so they share its connection pool and dispatcher.
 */
package kr.co.sysavan.sspatcher;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

/**
 * Holds one shared OkHttp client for the process.
 */
public class HttpClientProvider {
	private static OkHttpClient CLIENT;

	static {
		CLIENT = new OkHttpClient();
	}
	
	public static OkHttpClient getClient() {
		return CLIENT;
	}

    public static OkHttpClient createClient(long connectTimeout, long readTimeout) {
        return CLIENT.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .build();
    }
}
