package de.quataro.amedes;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
