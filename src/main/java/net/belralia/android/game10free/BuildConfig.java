package net.belralia.android.game10free;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
