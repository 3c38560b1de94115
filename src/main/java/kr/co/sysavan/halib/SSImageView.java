package kr.co.sysavan.halib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView that the library's layouts use; it reads the same attributes as ImageView.
 */
public class SSImageView extends ImageView {
	public SSImageView(Context context) {
		super(context);
	}

	/**
	 * Inflation from layout XML calls this constructor.
	 */
	public SSImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
