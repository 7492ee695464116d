/*
 * Two abstract shapes: ResultCallback reports an int error code or a typed result, and ValueLoader
 * maps a key and string to a value.
 */
package app.selmerex;

/**
 * Shared callback and loader types.
 */
public abstract class CallbackTypes {

    public static abstract class ResultCallback<T> {
        public abstract void onError(int code);
        public abstract void onSuccess(T result);
    }

    public static abstract class ValueLoader<K, V> {
        public abstract V load(K key, String param);
    }
}
