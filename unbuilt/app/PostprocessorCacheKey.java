/*
 * Key contract: a text description plus a test of which URIs match.
 */
package app;

import android.net.Uri;

public interface PostprocessorCacheKey {
  String describe();

  boolean accepts(Uri uri);
}
