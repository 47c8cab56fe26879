package app;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.module.model.ReactModuleInfo;
import com.facebook.react.module.model.ReactModuleInfoProvider;
import com.facebook.react.uimanager.ViewManager;
import com.th3rdwave.safeareacontext.SafeAreaContextModule;
import com.th3rdwave.safeareacontext.SafeAreaProviderManager;
import com.th3rdwave.safeareacontext.SafeAreaViewManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SafeAreaPackage extends BaseReactPackage {

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Both view managers are created afresh on every call.
        return ListHelper.listOf(new ViewManager[] {
                new SafeAreaProviderManager(),
                new SafeAreaViewManager(),
        });
    }

    @Override
    public NativeModule getModule(String s, ReactApplicationContext reactApplicationContext) {
        // Only this exact, case-sensitive name yields a module; every other name returns null. A
        // null name throws, since equals is called on it.
        if (s.equals("RNCSafeAreaContext")) {
            return new SafeAreaContextModule(reactApplicationContext);
        } else {
            return null;
        }
    }

    @Override
    public ReactModuleInfoProvider getReactModuleInfoProvider() {
        // Each class listed here must carry @ReactModule, or the loop below skips it silently and
        // it is never reported.
        final Class[] moduleList = new Class[] {
                SafeAreaContextModule.class,
        };

        final Map<String, ReactModuleInfo> reactModuleInfoMap = new HashMap<>();

        for (Class moduleClass : moduleList) {
            ReactModule reactModule = (ReactModule) moduleClass.getAnnotation(ReactModule.class);


            if (reactModule != null) {
                    // Keyed by the annotation's name, which must match the string getModule
                    // checks, or the module is listed but never created.
                    reactModuleInfoMap.put(
                            reactModule.name(),
                            new ReactModuleInfo(
                                    reactModule.name(),
                                    moduleClass.getName(),
                                    true,
                                    reactModule.needsEagerInit(),
                                    reactModule.isCxxModule(),
                                    false));

            }
        }

        return new ModuleInfoProvider(reactModuleInfoMap ,2);
    }
}
