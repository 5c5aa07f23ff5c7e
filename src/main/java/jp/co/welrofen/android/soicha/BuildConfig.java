package jp.co.welrofen.android.soicha;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
