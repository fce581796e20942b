package android.support.v4.c;

/**
 * Holds nothing: {@link l} locks on this class around its shared array caches.
 */
class a {
}
