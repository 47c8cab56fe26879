// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.soloader

import com.facebook.soloader.ExternalSoMapping

/** React Native merges its native libraries; none of them ships here, so names map to themselves. */
object OpenSourceMergedSoMapping : ExternalSoMapping {
    override fun mapLibName(libraryName: String): String = libraryName

    override fun invokeJniOnload(libraryName: String) {}
}
