/*
 * Lazily creates one SingleThreadExecutor instance for network work; shutdown is overridden to
 * only log an error, so this method cannot stop the shared instance.
 */
package kr.co.sysavan.sspatcher;

import android.util.Log;

public class NetworkThreadExecutor extends SingleThreadExecutor {
	private static NetworkThreadExecutor INSTANCE;
	
	public static NetworkThreadExecutor getInstance() {
		if ( INSTANCE == null ) {
			INSTANCE = new NetworkThreadExecutor();
		}
		
		return INSTANCE;
	}
	
	private NetworkThreadExecutor() {
		
	}
	
	@Override
	public void shutdown() {
		Log.e("SSNetworkThreadExecutor", "Don't call SSNetworkThreadExecutor.shutdown()");
	}
}
