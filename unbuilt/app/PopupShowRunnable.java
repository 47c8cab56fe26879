/*
 * Runs one of two deferred actions on a compat delegate, chosen by kind. Kind 0 invalidates the
 * panel menus whose feature bits were collected and then resets the pending flag and the bits. Any
 * other kind shows the action mode popup and reveals its view, fading it in when the sub-decor is
 * installed and already laid out.
 */
package app;

import android.view.ViewGroup;

import java.util.WeakHashMap;

public final class PopupShowRunnable implements Runnable {

    public final int kind;

    public final CompatDelegate delegate;

    public PopupShowRunnable(CompatDelegate delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public final void run() {
        CompatDelegate delegate = this.delegate;
        switch (this.kind) {
            case 0:
                // Bit value 1 selects panel 0 and bit value 4096 selects panel 108; any other
                // collected bits are cleared below without action.
                if ((1 & delegate.invalidatePanelMenuFeatures) != 0) {
                    delegate.doInvalidatePanelMenu(0);
                }
                if ((delegate.invalidatePanelMenuFeatures & 4096) != 0) {
                    delegate.doInvalidatePanelMenu(108);
                }
                // Resetting both fields lets a later request post a new invalidation with a fresh
                // set of bits.
                delegate.invalidatePanelMenuPosted = false;
                delegate.invalidatePanelMenuFeatures = 0;
                return;
            default:
                delegate.actionModePopup.showAtLocation(delegate.actionModeView, 55, 0, 0);
                ViewFadeAnimator fadeAnim = delegate.fadeAnim;
                // A fade still running from an earlier show is cancelled before its replacement
                // starts.
                if (fadeAnim != null) {
                    fadeAnim.cancel();
                }
                boolean fadeIn = false;
                // The view fades in only when the sub-decor is installed, non-null and laid out;
                // otherwise it becomes fully opaque and visible at once.
                if (delegate.subDecorInstalled) {
                    ViewGroup subDecor = delegate.subDecor;
                    if (subDecor != null) {
                        WeakHashMap animators = ViewHelper.animatorMap;
                        fadeIn = ViewHelperApi19.isLaidOut(subDecor);
                    }
                }
                if (!fadeIn) {
                    delegate.actionModeView.setAlpha(1.0f);
                    delegate.actionModeView.setVisibility(0);
                    return;
                }
                // Alpha starts at 0 so the animation to 1 shows as a fade; the animator is kept in
                // fadeAnim so a later run can cancel it as done above.
                delegate.actionModeView.setAlpha(0.0f);
                ViewFadeAnimator animator = ViewHelper.animate(delegate.actionModeView);
                animator.alpha(1.0f);
                delegate.fadeAnim = animator;
                animator.setListener(new ViewAnimationListener(0, this));
                return;
        }
    }
}
