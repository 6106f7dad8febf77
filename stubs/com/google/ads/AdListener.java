package com.google.ads;

/**
 * Stand-in for the ad service's listener: told when an AdView has received an advert or failed
 * to, and when the advert opens or leaves a screen.
 */
public interface AdListener {
	public void onReceiveAd(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	public void onPresentScreen(Ad ad);

	public void onDismissScreen(Ad ad);

	public void onLeaveApplication(Ad ad);
}
