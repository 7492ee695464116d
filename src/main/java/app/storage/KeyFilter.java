/*
 * Predicate on string keys, used to gate BookInfoCache chapter cleanup.
 */
package app.storage;

public interface KeyFilter {
    boolean accept(String str);
}
