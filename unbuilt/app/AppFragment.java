/*
 * Declares an empty final fragment type that adds nothing to its superclass.
 */
package app;

public final class AppFragment extends androidx.fragment.app.s {
}
