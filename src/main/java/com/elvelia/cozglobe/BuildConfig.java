package com.elvelia.cozglobe;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
