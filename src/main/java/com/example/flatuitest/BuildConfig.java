package com.example.flatuitest;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
