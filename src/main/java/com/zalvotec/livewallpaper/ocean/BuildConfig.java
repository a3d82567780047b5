package com.zalvotec.livewallpaper.ocean;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
