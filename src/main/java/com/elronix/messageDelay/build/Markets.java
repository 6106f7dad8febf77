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
		// Any other value gives UNKNOWN.
		if (market == GOOGLE) {
			return "GOOGLE";
		} else if (market == SLIDEME) {
			return "SlideMe";
		} else if (market == AMAZON) {
			return "Amazon";
		} else {
			return "UNKNOWN";
		}
	}
}
