/*
 * One-method conversion contract: callers pass a T to map and get back a V.
 */
package mapping;

/**
 * Maps a value of type T to a value of type V.
 */
public interface DataMapper<T, V> {

	V map(T value);
}
