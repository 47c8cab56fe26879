package app;

import androidx.fragment.app.Fragment;

/**
 * Adds no state; the fragment and NUL go unchanged to FragmentKey.
 */
public abstract class FragmentHolderBase extends FragmentKey {
    public FragmentHolderBase(Fragment fragment, String NUL) {
        super(fragment, NUL);
    }
}
