/*
 * Receives taps and long taps by item position, and downward swipes.
 */
package app.dab2;

public interface GestureCallback {
    void onTap(int position);
    void onLongTap(int position);
    void onSwipeDown();
}
