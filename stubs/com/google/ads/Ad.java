package com.google.ads;

/**
 * Stand-in for the ad service's Ad type: something that shows adverts. AdView implements it.
 */
public interface Ad {
}
