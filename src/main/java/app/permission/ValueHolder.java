/*
 * Holds one nullable value; synchronized get and set make each write visible across threads.
 */
package app.permission;

public class ValueHolder<T> {

    private T value = null;

    public synchronized T getValue() {
        return value;
    }

    public synchronized void setValue(T value) {
        this.value = value;
    }
}
