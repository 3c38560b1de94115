package kr.co.sysavan.sspermission;

/**
 * The layouts of one section: its item layout, and a header layout or none.
 */
public class SectionParameters {
	final int itemLayoutId;
	/**
	 * Null means no header. Section.hasHeader tests exactly this.
	 */
	final Integer headerLayoutId;

	private SectionParameters(Builder builder) {
		itemLayoutId = builder.itemLayoutId;
		headerLayoutId = builder.headerLayoutId;
	}

	public static class Builder {
		private final int itemLayoutId;
		/**
		 * Stays null unless headerLayoutId is called.
		 */
		private Integer headerLayoutId;

		public Builder(int itemLayoutId) {
			this.itemLayoutId = itemLayoutId;
		}

		public Builder headerLayoutId(int headerLayoutId) {
			this.headerLayoutId = headerLayoutId;
			return this;
		}

		public SectionParameters build() {
			return new SectionParameters(this);
		}
	}
}
