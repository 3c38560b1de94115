package kr.co.sysavan.sspush;

/**
 * A scheduled reminder as SSLocalPush keeps it.
 */
public class LocalPushInfo {
	/**
	 * getData returns the very instance this was built with.
	 */
	private final LocalPushData data;

	LocalPushInfo(LocalPushData data) {
		this.data = data;
	}

	public LocalPushData getData() {
		return data;
	}
}
