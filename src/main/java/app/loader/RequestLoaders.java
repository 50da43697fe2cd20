/*
 * Builds HTTP GET and POST tasks with traffic logging switched off. Callers go through
 * LoaderHolder.instance, whose Loader methods pass the shared static core and false to
 * LoaderCore's static bridges. The bridges call the private fetch methods, which get a task from
 * TaskFactory, cast it, set request and response logging to the given flag and return it, or
 * return null if the factory produced none. Neither class has fields, so one shared pair serves
 * every request.
 */
package app.loader;

import android.content.Context;

import kotlin.jvm.internal.DefaultConstructorMarker;
import net.jalvovia.HttpGetTask;
import net.jalvovia.HttpPostTask;
import net.rentarex.ResultCallback;
import net.rentarex.TaskFactory;

public final class RequestLoaders {

    /**
     * Shared core that the Loader methods hand to the static bridges; it holds no state.
     */
    public static final LoaderCore core = new LoaderCore(null);

    public static final class LoaderHolder {

        public static final Loader instance = new Loader(null);

        public static final class Loader {

            private Loader() {}

            /**
             * Public constructor that ignores its marker argument and delegates to the private
             * one, so the static fields can create instances.
             */
            public Loader(DefaultConstructorMarker marker) {
                this();
            }

            /**
             * Passes false for logTraffic, so request and response logging stay off for tasks made here.
             */
            public final <T> HttpGetTask<?> loadGetTask(Context context,
                    String url, ResultCallback<T> callback) {
                return LoaderCore.loadGetTask(core, context, url, callback, false);
            }

            public final <T> HttpPostTask<?> loadPostTask(Context context,
                    String url, ResultCallback<T> callback) {
                return LoaderCore.loadPostTask(core, context, url, callback, false);
            }
        }
    }

    public static final class LoaderCore {

        private LoaderCore() {}

        /**
         * Ignores the marker and delegates to the private constructor, which lets the static core
         * field above be created.
         */
        public LoaderCore(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Static bridge to the private fetch methods; core must not be null.
         */
        public static final HttpGetTask loadGetTask(LoaderCore core, Context context,
                String url, ResultCallback callback, boolean logTraffic) {
            return core.fetchGetTask(context, url, callback, logTraffic);
        }

        public static final HttpPostTask loadPostTask(LoaderCore core, Context context,
                String url, ResultCallback callback, boolean logTraffic) {
            return core.fetchPostTask(context, url, callback, logTraffic);
        }

        private final <T> HttpGetTask<?> fetchGetTask(Context context, String url,
                ResultCallback<T> callback, boolean logTraffic) {
            // A null from the factory passes the cast and is returned as is; a non-null object of
            // another type makes the cast throw ClassCastException.
            HttpGetTask task = (HttpGetTask) TaskFactory.createGetTask(context, url, callback);
            if (task != null) {
                task.setLogRequests(logTraffic);
                task.setLogResponses(logTraffic);
            } else {
                task = null;
            }
            return task;
        }

        private final <T> HttpPostTask<?> fetchPostTask(Context context, String url,
                ResultCallback<T> callback, boolean logTraffic) {
            HttpPostTask task = (HttpPostTask) TaskFactory.createPostTask(context, url, callback);
            if (task != null) {
                task.setLogRequests(logTraffic);
                task.setLogResponses(logTraffic);
            } else {
                task = null;
            }
            return task;
        }
    }
}
