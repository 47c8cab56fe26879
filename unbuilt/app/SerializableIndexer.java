/*
 * A serializable index function that delegates every lookup to IndexFunction.DEFAULT.
 */
package app;

import java.io.Serializable;

public final class SerializableIndexer extends IndexFunction implements Serializable {
   @Override
   public final int lookup(int value) {
      return IndexFunction.DEFAULT.lookup(value);
   }
}
