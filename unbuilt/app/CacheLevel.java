/*
 * Orders cache levels by numeric value, from full fetch (1) up to bitmap memory cache (4).
 */
package app;

public enum CacheLevel {
   FULL_FETCH(1),
   DISK_CACHE(2),
   ENCODED_MEMORY_CACHE(3),
   BITMAP_MEMORY_CACHE(4);

   private int mValue;

   private CacheLevel(int mValue) {
      this.mValue = mValue;
   }

   /**
    * Returns the higher level, and on a tie returns second; for example, getMax(DISK_CACHE,
    * FULL_FETCH) gives DISK_CACHE because 2 > 1.
    */
   public static CacheLevel getMax(CacheLevel first, CacheLevel second) {
      if (first.getValue() <= second.getValue()) {
         first = second;
      }

      return first;
   }

   public int getValue() {
      return this.mValue;
   }
}
