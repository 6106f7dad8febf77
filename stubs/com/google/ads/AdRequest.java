package com.google.ads;

/**
 * Stand-in for the ad service's request for one advert. It carries nothing.
 */
public class AdRequest {

	/**
	 * Why an advert could not be had.
	 */
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}
}
