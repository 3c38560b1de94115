package kr.co.sysavan.sspatcher;

import e.z;

import java.util.concurrent.TimeUnit;

/**
 * Holds one shared z client for the process.
 */
public class HttpClientProvider {
	private static z CLIENT;

	static {
		CLIENT = new z();
	}
	
	public static z getClient() {
		return CLIENT;
	}

    /**
     * Derives a client from the shared one with these timeouts in milliseconds. CLIENT itself is
     * left unchanged.
     */
    public static z createClient(long connectTimeout, long readTimeout) {
        return CLIENT.q()
                .a(connectTimeout, TimeUnit.MILLISECONDS)
                .c(readTimeout, TimeUnit.MILLISECONDS)
                .a();
    }
}
