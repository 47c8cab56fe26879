/*
 * Toggles an autocomplete dropdown when a touch lifts. It also records in the controller whether
 * this tap follows an earlier one within 300 ms.
 */
package app;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

public final class DropdownTouchListener implements View.OnTouchListener {
   public final DropdownController owner;
   public final AutoCompleteTextView view;

   public DropdownTouchListener(DropdownController owner, AutoCompleteTextView view) {
      this.owner = owner;
      this.view = view;
   }

   @Override
   public final boolean onTouch(View touched, MotionEvent event) {
      // Action 1 is MotionEvent.ACTION_UP, so only the lift of a touch toggles.
      if (event.getAction() == 1) {
         DropdownController controller = this.owner;
         AutoCompleteTextView textView = this.view;
         long elapsed = System.currentTimeMillis() - controller.clickedTimeTop;
         boolean recent = false;
         // A gap of 0 to 300 ms counts as recent. A tap 200 ms after the last one keeps touchOnTop
         // as it was; a 500 ms gap, or a negative one, clears it before the toggle.
         if (0L <= elapsed && elapsed < 301L) {
            recent = true;
         }

         if (!recent) {
            controller.touchOnTop = false;
         }

         DropdownController.toggleDropdown(controller, textView);
         controller.touchOnTop = true;
         controller.clickedTimeTop = System.currentTimeMillis();
      }

      // Returns false so the text view still receives the event.
      return false;
   }
}
