/*
 * Finishes a fragment view's animated transition when its Animator ends. It ends the container's
 * view transition, applies the saved view state for an entering fragment, and then calls the
 * callback. The fields are set once in the constructor and read only in onAnimationEnd.
 */
package app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Objects;

public final class FragmentTransitionListener extends AnimatorListenerAdapter {
    public final View view;
    public final androidx.fragment.app.f fragment;
    public final androidx.fragment.app.d callback;
    public final androidx.fragment.app.y fragmentState;
    public final boolean isEntering;

    public FragmentTransitionListener(androidx.fragment.app.f fragment, View view, boolean isEntering, androidx.fragment.app.y fragmentState, androidx.fragment.app.d callback) {
        this.fragment = fragment;
        this.view = view;
        this.isEntering = isEntering;
        this.fragmentState = fragmentState;
        this.callback = callback;
    }

    @Override
    public final void onAnimationEnd(Animator anim) {
        sl.k(anim, "anim");
        androidx.fragment.app.f fragment = this.fragment;
        ViewGroup container = fragment.a_3;
        View viewToAnimate = this.view;
        // A ViewGroup keeps a transitioning child drawn until endViewTransition is called, so this
        // releases the view before its state is applied or the callback runs.
        container.endViewTransition(viewToAnimate);
        // Only an entering fragment has its saved view state applied.
        if (this.isEntering) {
            androidx.fragment.app.y state = this.fragmentState;
            ViewState viewState = state.a_3;
            sl.j(viewToAnimate, "viewToAnimate");
            viewState.applyState(viewToAnimate);
        }
        // The callback runs for entering and exiting fragments alike, after the view work.
        this.callback.a();
        if (Log.isLoggable("FragmentManager", 2)) {
            androidx.fragment.app.y state2 = this.fragmentState;
            Objects.toString(state2);
        }
    }
}
