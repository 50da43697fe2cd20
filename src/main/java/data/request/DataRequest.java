/*
 * Combines DataSource<V> and DataMapper<T, V> into one type and adds no members.
 */
package data.request;

import mapping.DataMapper;

public interface DataRequest<T, V> extends DataSource<V>, DataMapper<T, V> {

}
