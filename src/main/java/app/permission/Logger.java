/*
 * Static logging facade that forwards each of the five levels to one replaceable LogDelegate.
 * Until a delegate is set, every call logs nothing and returns 0. After that, the delegate's own
 * return value is passed back.
 */
package app.permission;

public class Logger {

    private static LogDelegate delegate = null;

    public static int error(String tag, String message, Throwable cause) {
        if (delegate == null)
            return 0;

        return delegate.error(tag, message, cause);
    }

    public static int debug(String tag, String message) {
        if (delegate == null)
            return 0;

        return delegate.debug(tag, message);
    }

    public static int info(String tag, String message) {
        if (delegate == null)
            return 0;

        return delegate.info(tag, message);
    }

    public static int warn(String tag, String message, Throwable cause) {
        if (delegate == null)
            return 0;

        return delegate.warn(tag, message, cause);
    }

    public static int verbose(String tag, String message) {
        if (delegate == null)
            return 0;

        return delegate.verbose(tag, message);
    }

    /**
     * Returns the previous delegate so a caller can restore it later. Passing null turns logging
     * off again.
     */
    public static LogDelegate setDelegate(LogDelegate delegate) {
        LogDelegate prev = Logger.delegate;
        Logger.delegate = delegate;
        return prev;
    }

    /**
     * Implementations decide where messages go and what int each call returns.
     */
    public interface LogDelegate {
        public int error(String tag, String message, Throwable cause);
        public int debug(String tag, String message);
        public int info(String tag, String message);
        public int warn(String tag, String message, Throwable cause);
        public int verbose(String tag, String message);
    }
}
