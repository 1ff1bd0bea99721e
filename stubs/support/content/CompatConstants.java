// Stand-in for the support library's shared constants.
package content;

/**
 * Stand-in for the support library's shared constants: the lock its resource caches share.
 */
public final class CompatConstants {

    public static final Object lock = new Object();
}
