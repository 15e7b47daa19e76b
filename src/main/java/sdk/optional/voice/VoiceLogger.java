package sdk.optional.voice;

import timber.log.Timber;

/**
 * The voice module's logging, through Timber: a host that plants a tree sees it.
 */
public class VoiceLogger {

    public static void info(String tag, String format, Object... args) {
        // The format follows String.format, as in "code: %d". When no tree is planted, nothing is
        // written.
        Timber.tag(tag).i(format, args);
    }

    public static void debug(String tag, String format, Object... args) {
        Timber.tag(tag).d(format, args);
    }

    public static void error(String tag, String format, Object... args) {
        Timber.tag(tag).e(format, args);
    }

    public static void log(String tag, String format, Object... args) {
        Timber.tag(tag).v(format, args);
    }
}
