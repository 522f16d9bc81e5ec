package com.drataro.MobileSDC;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
