/*
 * Two cubic easing curves for Android animations: ease-in cubes the input and ease-out mirrors it,
 * so input 0.5 gives 0.125 and 0.875.
 */
package kr.co.sysavan.halib;

import android.view.animation.Interpolator;

/**
 * General interpolator implementations
 */
public class Interpolators {

	public static class CubicEaseIn implements Interpolator {

		@Override
		public float getInterpolation(float input) {
			return input * input * input;
		}

	}

	public static class CubicEaseOut implements Interpolator {

		@Override
		public float getInterpolation(float input) {
			float m1 = (input - 1);
			return (m1 * m1 * m1) + 1;
		}

	}

}
