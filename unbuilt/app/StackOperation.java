/*
 * Two stack operations, with their entries list built once from values().
 */
package app;

import kotlin.enums.EnumEntries;

public enum StackOperation {
   PUSH,
   POP;

   private static final EnumEntries $entries = EnumUtils.entriesOf(values());

   public static EnumEntries getEntries() {
      return $entries;
   }
}
