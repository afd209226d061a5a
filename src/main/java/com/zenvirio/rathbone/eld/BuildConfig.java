package com.zenvirio.rathbone.eld;

// Build settings of the app (aapt generates R but not this class); FLAVOR is the flavor the code is built for
public final class BuildConfig {
    public static final String FLAVOR = "eldgamma";
}
