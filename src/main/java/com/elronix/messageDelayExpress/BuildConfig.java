package com.elronix.messageDelayExpress;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
