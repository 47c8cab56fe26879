/*
 * Abstract ContextWrapper built without a base context, plus a static helper that checks whether a
 * context's resources are a WrappedResources instance.
 */
package app;

import android.content.Context;
import android.content.ContextWrapper;

public abstract class ThemedContextWrapper extends ContextWrapper {

    protected ThemedContextWrapper() {
        super(null);
    }

    public static void checkResources(Context context) {
        if (!(context.getResources() instanceof WrappedResources)) {
            context.getResources();
            int flag = ResourceState.flag;
        }
    }

    public static final Object placeholder = null;
}
