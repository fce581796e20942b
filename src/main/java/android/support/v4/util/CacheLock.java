package android.support.v4.util;

/**
 * Holds nothing: {@link SimpleArrayMap} locks on this class around its shared array caches.
 */
class CacheLock {
}
