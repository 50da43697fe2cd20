/*
 * One no-argument call, get(), is the whole contract; what it returns is left to each
 * implementation.
 */
package data.request;

/**
 * A source that gives a value of type V.
 */
public interface DataSource<V> {

	V get();
}
