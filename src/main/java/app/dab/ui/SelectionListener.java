/*
 * Receives a dialog choice as an index plus a positive flag.
 */
package app.dab.ui;

public interface SelectionListener {
    void onChoice(int index, boolean positive);
}
