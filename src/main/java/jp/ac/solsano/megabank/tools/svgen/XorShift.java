package jp.ac.solsano.megabank.tools.svgen;

import org.apache.log4j.Logger;

/**
 * Xorshift pseudo-random number generator.
 */
public class XorShift {

	Logger logger = Logger.getLogger("XorShift");

	private long seed;

	public XorShift() {
		// Seed comes from the clock, so each instance gives a different sequence.
		seed = System.nanoTime();
	}

	/**
	 * return next xorshift-long number
	 * 
	 * @return
	 */
	public long nextLong() {

		// Xorshift step with shifts 21, 35 and 4 over the full 64-bit state.
		seed ^= (seed << 21);
		seed ^= (seed >>> 35);
		seed ^= (seed << 4);

		logger.debug("nextLong return :" + seed);
		return seed;
	}

	/**
	 * return next normalized number
	 * 
	 * @return normalize number 0-1.0
	 */
	public double nextNormalize() {
		long d = Math.abs(nextLong());
		// The sign is dropped and the value scaled by Long.MAX_VALUE to reach the 0-1.0 range.
		final double x = (double) d / Long.MAX_VALUE;
		logger.debug("nextNormalize return :" + x);
		return x;
	}

}
