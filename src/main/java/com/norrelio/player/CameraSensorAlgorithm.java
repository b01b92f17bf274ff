package com.norrelio.player;

/**
 * Splits each frame into a 5x5 grid and reports motion when more than 7.5 regions lose
 * correlation, that is 8 or more of the 25.
 */
public final class CameraSensorAlgorithm {
	private static final double MINIMAL_MOTION_THRESHOLD = 7.5;
	private static final double REGION_CORRELATION_THRESHOLD = 0.6;
	
	private static final int WIDTH_SPLIT = 5;
	private static final int HEIGHT_SPLIT = 5;
	
	/** We only divide WIDTH_SPLIT * HEIGHT_SPLIT regions **/
	public MotionSensingRegion[] mRegions = null;

	/** The previous frame's width **/
	public int mPrevWidth = 0;
	/** The previous frame's height **/
	public int mPrevHeight = 0;

	private static native void nativeCorrelate(double result[], byte []previous, byte []next, 
			int x, int y, int width, int height,
			/** previous image's WIDTH **/
			int line_bytes);

	/** Complete reset the algorithm object (should be called once the camera closed) **/
	public final void reset() {
		mRegions = null;
		mPrevWidth = 0;
		mPrevHeight = 0;
	}

	private void buildRegions(int width, int height) {
		mRegions = new MotionSensingRegion[WIDTH_SPLIT * HEIGHT_SPLIT];
		for (int i = 0;i != HEIGHT_SPLIT; i++) {
			for (int j = 0;j != WIDTH_SPLIT; j++) {
				// Integer division tiles the frame with no gaps. For width 640, column 1 spans
				// 128..256 and column 4 ends exactly at 640.
				mRegions[j + i * WIDTH_SPLIT] = new MotionSensingRegion(j * width
						/ WIDTH_SPLIT, i * height / HEIGHT_SPLIT, (j + 1) * width
						/ WIDTH_SPLIT, (i + 1) * height / HEIGHT_SPLIT,
						REGION_CORRELATION_THRESHOLD, 0.04);
			}
		}
	}

	/** 
	 * prepareRegions() should be invoked whitin each frame, however, the preparation
	 * is unnecessary if the frame content is kept the same for both of us.
	 **/
	private boolean prepareRegions(byte []previous, byte []next, int width, int height) {
		// On a size change, or after reset, this call only records the size. Regions are built on
		// the next call with the same size.
		if (width != mPrevWidth || height != mPrevHeight) {
			mRegions = null;
			mPrevWidth = width;
			mPrevHeight = height;
			return false;
		}

		if ((previous == null) || (next == null)) {
			return false;
		}

		if (mRegions == null) {
			buildRegions(width, height);
		}
		return true;
	}

	/** PUBLIC INTERFACE BEGIN **/
	
	/** 
	 * It should be invoked till FPS requires, however, the frame content should 
	 * keep the same for both of us, or prepareRegion() fails
	 **/
	public final void sense(byte []previous, byte []next, int width, int height) {
		if (!prepareRegions(previous, next, width, height))
			return ;
		for (int i = 0; i != mRegions.length; i++) {
			mRegions[i].correlate( previous, next, width );
		}
	}

	/** To get if motion **/
	public final boolean isMotion() {
		int count = 0;
		if (mRegions != null) {
			for (int i = 0; i != mRegions.length; i++) {
				if (mRegions[i].isMotion()) {
					count++;
					if (count > MINIMAL_MOTION_THRESHOLD) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Wrapper for motion sensing individual rectangle region **/
	public static final class MotionSensingRegion {

		// Region position
		public final int mLeft;
		public final int mTop;
		public final int mRight;
		public final int mBottom;

		public final double mWeight;
		public final double mThreshold;

		public double mCorrelation = 0;
		public boolean mIsMotion = false;

		public MotionSensingRegion(int left, int top, int right, int bottom,
                                    double threshold, double weight) {
			this.mLeft = left;
			this.mTop = top;
			this.mRight = right;
			this.mBottom = bottom;
			this.mThreshold = threshold;
			this.mWeight = weight;
		}

		public final String toString() {
			return "[" + mLeft + ", " + mTop + ", " + mRight + ", " + mBottom
					+ ']';
		}

		private void correlate(byte []previous, byte []next, int width) {
			/**
			 * SigmaX, SigmaY, SigmaX2, SigmaY2, SigmaXY
			 */
			double[] XYxy = new double[5];
			CameraSensorAlgorithm.nativeCorrelate(XYxy, previous, next,
					mLeft, mTop, mRight - mLeft, mBottom - mTop,
					width);
			double alpha = 0.75;
			double productXX = XYxy[0] * XYxy[0];
			double productYY = XYxy[1] * XYxy[1];
			double productXY = XYxy[0] * XYxy[1];
			// Equals alpha * (XYxy[2] - XYxy[0]^2) + 0.25 * 64, that is 0.75 of the spread plus
			// 16. A flat region therefore never divides by zero, and identical flat regions give
			// correlation 1.
			double sigmaX2 = alpha * XYxy[2] + (1 - alpha) * (productXX + 64) - productXX;
			double sigmaY2 = alpha * XYxy[3] + (1 - alpha) * (productYY + 64) - productYY;
			double sigmaXY = alpha * XYxy[4] + (1 - alpha) * (64 + productXY) - productXY;
			mCorrelation = sigmaXY / Math.sqrt(sigmaX2 * sigmaY2);
			// Low correlation between the previous and next frame counts as motion.
			this.mIsMotion = this.mCorrelation < this.mThreshold;
		}

		private boolean isMotion() {
			return this.mIsMotion;
		}
	}
}
