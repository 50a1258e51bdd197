package tw.org.miroria.android.AudioBiblefree;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
