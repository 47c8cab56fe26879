/*
 * A lazy sequence over input from start to end; each iterator() call returns a fresh
 * MatchIterator.
 */
package app;

import java.util.Iterator;

public final class StringMatchSequence implements Sequence {
   public final int end;
   public final String input;
   public final SplitOptions options;
   public final int start;

   public StringMatchSequence(String input, int start, int end, Continuation2 nextMatch) {
      // A null input is rejected here rather than during iteration.
      RuntimeHelpers.checkNotNull(input, "input");
      this.input = input;
      this.start = start;
      this.end = end;
      this.options = (SplitOptions) nextMatch;
   }

   @Override
   public final Iterator iterator() {
      return new MatchIterator(this);
   }
}
