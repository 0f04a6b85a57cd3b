package com.bridelin.picowell;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
