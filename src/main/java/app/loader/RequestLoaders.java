package app.loader;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import net.jalvovia.HttpGetTask;
import net.jalvovia.HttpPostTask;
import net.rentarex.ResultCallback;
import net.rentarex.TaskFactory;

public final class RequestLoaders {

    /**
     * Single shared core; the static helpers take it as their first argument, so Loader holds no
     * state of its own.
     */
    public static final LoaderCore core = new LoaderCore(null);

    public static final class LoaderHolder {

        public static final Loader instance = new Loader(null);

        public static final class Loader {

            private Loader() {}

            /**
             * The marker argument is ignored; it only selects this public constructor.
             */
            public Loader(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Passes false for ssl, so request and response logging stay off for tasks made here.
             */
            public final <T> HttpGetTask<?> loadPrimary(Context context,
                    String param, ResultCallback<T> callback) {
                return LoaderCore.loadPrimary(core, context, param, callback, false);
            }

            public final <T> HttpPostTask<?> loadSecondary(Context context,
                    String param, ResultCallback<T> callback) {
                return LoaderCore.loadSecondary(core, context, param, callback, false);
            }
        }
    }

    public static final class LoaderCore {

        private LoaderCore() {}

        public LoaderCore(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static bridge to the private fetch methods; p must not be null.
         */
        public static final HttpGetTask loadPrimary(LoaderCore p, Context q,
                String s, ResultCallback ls, boolean ssl) {
            return p.fetchPrimary(q, s, ls, ssl);
        }

        public static final HttpPostTask loadSecondary(LoaderCore p, Context q,
                String s, ResultCallback ls, boolean ssl) {
            return p.fetchSecondary(q, s, ls, ssl);
        }

        private final <T> HttpGetTask<?> fetchPrimary(Context context, String param,
                ResultCallback<T> callback, boolean ssl) {
            // The factory result may be null, in which case null is returned and no logging flags
            // are set.
            HttpGetTask task = (HttpGetTask) TaskFactory.createGetTask(context, param, callback);
            if (task != null) {
                task.setLogRequests(ssl);
                task.setLogResponses(ssl);
            } else {
                task = null;
            }
            return task;
        }

        private final <T> HttpPostTask<?> fetchSecondary(Context context, String param,
                ResultCallback<T> callback, boolean ssl) {
            HttpPostTask task = (HttpPostTask) TaskFactory.createPostTask(context, param, callback);
            if (task != null) {
                task.setLogRequests(ssl);
                task.setLogResponses(ssl);
            } else {
                task = null;
            }
            return task;
        }
    }
}
