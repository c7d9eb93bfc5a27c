package com.lanratra.ibraceletplus.rtco;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
