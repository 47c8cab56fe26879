package app;

public abstract class AppDefaults {
   public static final ReadPolicy defaultPolicy = ReadPolicy.DEFAULT;
   /**
    * The static block reads SharedConstants first, so that class is initialized before
    * defaultFormat is set.
    */
   public static final DateFormat defaultFormat;

   static {
      // Reads SharedConstants before the default format is set.
      int value = SharedConstants.VALUE;
      defaultFormat = DateFormat.DEFAULT;
   }
}
