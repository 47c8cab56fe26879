// Stand-in for SoLoader (stubs/): see SoLoader.java beside it.
package com.facebook.soloader;

/** Maps a native library's name to the merged library that holds it. */
public interface ExternalSoMapping {
    String mapLibName(String libraryName);

    void invokeJniOnload(String libraryName);
}
