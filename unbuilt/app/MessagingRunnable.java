/*
 * Runs one of two static FirebaseMessaging operations on the given instance, chosen by mode: 0
 * picks the first, and any other value picks the second.
 */
package app;

import com.google.firebase.messaging.FirebaseMessaging;

public final class MessagingRunnable implements Runnable {
   public final FirebaseMessaging messaging;
   public final int mode;

   public MessagingRunnable(FirebaseMessaging messaging, int mode) {
      this.mode = mode;
      this.messaging = messaging;
   }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            FirebaseMessaging.c(this.messaging);
            break;
         default:
            FirebaseMessaging.i(this.messaging);
      }
   }
}
