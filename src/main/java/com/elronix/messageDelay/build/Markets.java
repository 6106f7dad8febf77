package com.elronix.messageDelay.build;

/**
 * An utility class that provides market definitions to be used in other areas of the code.
 * 
 *
 */
public class Markets {

	public static final int GOOGLE = 0;

	public static final int SLIDEME = 1;

	public static final int AMAZON = 2;

	/**
	 * Public method to allow getting the string representation of the market.
	 * @param market
	 * @return
	 */
	public static String marketToString(int market) {
		// Compares literal values, which must match GOOGLE, SLIDEME and AMAZON above. Any other
		// value gives UNKNOWN.
		if (market == 0) {
			return "GOOGLE";
		} else if (market == 1) {
			return "SlideMe";
		} else if (market == 2) {
			return "Amazon";
		} else {
			return "UNKNOWN";
		}
	}
}
