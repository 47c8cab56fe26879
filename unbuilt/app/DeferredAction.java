/*
 * Wraps one deferred call as a Runnable: kind chooses the target's type and the action, and flag
 * is passed along to that action. Both constructors fill the same fields and differ only in
 * argument order.
 */
package app;

import android.app.Activity;

import com.facebook.react.modules.core.JavaTimerManager;
import com.facebook.react.modules.statusbar.StatusBarModule;

public final class DeferredAction implements Runnable {
   public final int kind;
   public final Object target;
   public final boolean flag;

   public DeferredAction(Object target, boolean flag, int kind) {
      this.kind = kind;
      this.target = target;
      this.flag = flag;
   }

   @Override
   public final void run() {
      // Kind 1 fires the did-appear event and sets progress to 1.0 when flag is true, or
      // will-appear with 0.0 otherwise. Kind 2 calls enable(1) or disable(1) on the holder's
      // controller. Any kind other than 0, 1 or 2 treats target as an Activity.
      switch(this.kind) {
      case 0:
         JavaTimerManager.a((JavaTimerManager)this.target, this.flag);
         return;
      case 1:
         ScreenView screen = (ScreenView)this.target;
         RuntimeHelpers.checkNotNull(screen, "this$0");
         if (this.flag) {
            screen.dispatchEvent(AppearEvent.DID_APPEAR, screen);
            screen.updateProgress(1.0F, false);
         } else {
            screen.dispatchEvent(AppearEvent.WILL_APPEAR, screen);
            screen.updateProgress(0.0F, false);
         }

         return;
      case 2:
         ViewController controller = (ViewController)((ViewHolder)this.target).controller;
         if (this.flag) {
            controller.enable(1);
         } else {
            controller.disable(1);
         }

         return;
      default:
         StatusBarModule.a((Activity)this.target, this.flag);
      }
   }

   public DeferredAction(boolean flag, Object target, int kind) {
      this.kind = kind;
      this.flag = flag;
      this.target = target;
   }
}
