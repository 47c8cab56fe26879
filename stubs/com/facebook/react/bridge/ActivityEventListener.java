// Stand-in for React Native (stubs/): its Android artifacts need native libraries that do not load on this JVM.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Intent;

public interface ActivityEventListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
