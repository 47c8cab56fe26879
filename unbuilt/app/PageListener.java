/*
 * Callback interface that reports a page change and a state change, each as an int.
 */
package app;

public interface PageListener {

    void onPageChanged(int value);

    void onStateChanged(int value);
}
