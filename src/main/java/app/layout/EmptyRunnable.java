/*
 * Supplies one shared Runnable whose run method does nothing.
 */
package app.layout;

/** Runnable that does nothing. */
public final class EmptyRunnable implements Runnable {

    public static final EmptyRunnable INSTANCE = new EmptyRunnable();

    @Override
    public void run() {
    }
}
