/*
 * Fills several callback roles. It loads native libraries through SoLoader, and its link-error
 * recovery touches each unpacking source's lock. Its network-state hooks do nothing or decline
 * retries, and it has two static HTTP helpers for trimming a response body and filtering headers.
 */
package app;

import com.facebook.soloader.SoLoader;

import java.io.File;
import java.util.Objects;

public final class NativeLibraryRecovery implements ReleaseCallback, StateCallback, LibraryLoader, RecoveryStrategy {
   public static final NativeLibraryRecovery defaultInstance = new NativeLibraryRecovery();
   public static final NativeLibraryRecovery secondaryInstance = new NativeLibraryRecovery();
   public static NativeLibraryRecovery instance;

   // Returns the response without its body, rebuilt only when a body is present.
   public static final HttpResponse stripBody(HttpResponse response) {
      // A null response is returned unchanged, as is one whose body is already null.
      if ((response != null ? response.body : null) != null) {
         HttpResponseBuilder builder = response.newBuilder();
         builder.body = null;
         response = builder.build();
      }
      return response;
   }

   // False for hop-by-hop header names.
   public static boolean isEndToEnd(String header) {
      // Case is ignored, so "connection" and "te" both yield false; any other name, including
      // null, yields true.
      return !"Connection".equalsIgnoreCase(header) && !"Keep-Alive".equalsIgnoreCase(header)
            && !"Proxy-Authenticate".equalsIgnoreCase(header) && !"Proxy-Authorization".equalsIgnoreCase(header)
            && !"TE".equalsIgnoreCase(header) && !"Trailers".equalsIgnoreCase(header)
            && !"Transfer-Encoding".equalsIgnoreCase(header) && !"Upgrade".equalsIgnoreCase(header);
   }

   @Override
   public void onNetworkStateChanged(NetworkState state, boolean changed) {
   }

   @Override
   public boolean recoverFromLinkError(UnsatisfiedLinkError error, LibrarySource[] sources) {
      // Only UnpackingLibrarySource entries are touched. For each, the lock on dso_lock in its
      // library directory is acquired and closed at once, and failures are swallowed. True is
      // returned in every case.
      int count = sources.length;

      for (int index = 0; index < count; ++index) {
         LibrarySource source = sources[index];
         if (source instanceof UnpackingLibrarySource) {
            DirectoryLibrarySource directorySource = (UnpackingLibrarySource) source;
            File directory = directorySource.soDirectory;
            File lockFile = new File(directory, "dso_lock");

            try {
               FileLocker.acquire(directory, lockFile).close();
            } catch (Exception e) {
               Objects.toString(directory);
            }
         }
      }

      return true;
   }

   @Override
   public boolean shouldRetry(NetworkState state) {
      // Never asks for a retry.
      return false;
   }

   @Override
   public boolean tryLoadLibrary(String name) {
      // Passes 0 as the first argument, along with the library name.
      return SoLoader.k(0, name);
   }
}
