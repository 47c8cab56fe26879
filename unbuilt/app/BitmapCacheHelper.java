/*
 * Fills several stateless helper roles: building image cache keys from an ImageRequest, recycling
 * released bitmaps, ignoring events, and pulling a notification payload out of a message. Three
 * fixed instances are created eagerly and a fourth on the first getInstance call. No instance
 * holds state, so any of them can serve.
 */
package app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.Serializable;
import java.util.LinkedHashSet;

public final class BitmapCacheHelper implements ReleaseCallback, EventListener, BitmapReleaser, ImageHandler, KeyFactory {
   public static final BitmapCacheHelper primary = new BitmapCacheHelper(0);
   public static final BitmapCacheHelper secondary = new BitmapCacheHelper(0);
   public static final BitmapCacheHelper tertiary = new BitmapCacheHelper(0);
   public static BitmapCacheHelper first;
   public static BitmapCacheHelper shared;
   public static BitmapCacheHelper lazyInstance;

   public BitmapCacheHelper() {
      new LinkedHashSet<>(20);
   }

   /**
    * Creates the instance on the first call and returns that same one afterwards.
    */
   public static BitmapCacheHelper getInstance() {
      if (lazyInstance == null) {
         lazyInstance = new BitmapCacheHelper(0);
      }

      return lazyInstance;
   }

   /**
    * Expects a Bitmap; any other object fails the cast.
    */
   @Override
   public void release(Object bitmap) {
      ((Bitmap) bitmap).recycle();
   }

   @Override
   public void onEvent(int code, Serializable data) {
   }

   /**
    * Builds the key from the source URI text plus the resize, rotation and decode options, with
    * both postprocessor slots null; the caller context is attached after construction.
    */
   public ImageCacheKey createCacheKey(ImageRequest request, Object callerContext) {
      ImageCacheKey key = new ImageCacheKey(request.getSourceUri().toString(), request.getResizeOptions(),
            request.getRotationOptions(), request.getImageDecodeOptions(), null, null);
      key.callerContext = callerContext;
      return key;
   }

   @Override
   public Object getNotificationData(RemoteMessage2 message) {
      // Reads the Intent stored under "notification_data" in the message's Bundle, and returns
      // null when none is present.
      Intent intent = (Intent) ((Bundle) message.getData()).getParcelable("notification_data");
      return intent != null ? new NotificationPayload(intent) : null;
   }

   /**
    * Keys on the source URI string alone, so requests that differ only in options share a key;
    * callerContext is ignored.
    */
   public UriCacheKey createUriKey(ImageRequest request, Object callerContext) {
      Uri sourceUri = request.getSourceUri();
      return new UriCacheKey(sourceUri.toString());
   }

   public ImageCacheKey createPostprocessorKey(ImageRequest request, Object callerContext) {
      Postprocessor postprocessor = request.getPostprocessor();
      PostprocessorCacheKey postprocessorCacheKey;
      String postprocessorName;
      // Without a postprocessor both slots stay null, which gives the same key fields as
      // createCacheKey for that request.
      if (postprocessor != null) {
         postprocessorCacheKey = postprocessor.getPostprocessorCacheKey();
         postprocessorName = postprocessor.getClass().getName();
      } else {
         postprocessorCacheKey = null;
         postprocessorName = null;
      }

      ImageCacheKey key = new ImageCacheKey(request.getSourceUri().toString(), request.getResizeOptions(),
            request.getRotationOptions(), request.getImageDecodeOptions(), postprocessorCacheKey, postprocessorName);
      key.callerContext = callerContext;
      return key;
   }

   public BitmapCacheHelper(int unused) {
   }
}
