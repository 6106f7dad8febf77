package com.elronix.messageDelay.build;

/**
 * The build of the configuration of the code, app market and additional libraries
 * are determined here.
 * 
 *
 */
public class Config {

	/**
	 * Must be one of the Markets constants; any other value is reported as UNKNOWN by
	 * marketToString.
	 */
	public static final int TARGETMARKET = Markets.GOOGLE;	

}
