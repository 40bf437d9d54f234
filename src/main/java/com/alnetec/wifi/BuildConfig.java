package com.alnetec.wifi;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    
}
