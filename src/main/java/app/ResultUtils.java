package app;

import android.app.Activity;
import android.content.Context;

/** The framework's runtime permission check and request. */
public final class ResultUtils {

    private ResultUtils() {}

    public static int checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
