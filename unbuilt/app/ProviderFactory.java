/*
 * Builds a new object on every get call, chosen by kind: kind 0 makes a PreferenceStore from a
 * context and a config source, and any other kind makes a ServiceBuilder from a fresh mapper and
 * buffer pool, the shared scheduler instance, a service config and the raw provider.
 */
package app;

import android.content.Context;

import javax.inject.Provider;

public final class ProviderFactory implements ObjectSupplier {
    public final ObjectSupplier dependency;

    public final Provider provider;
    public final int kind;

    public ProviderFactory(ObjectSupplier dependency, Provider provider, int kind) {
        this.kind = kind;
        this.dependency = dependency;
        this.provider = provider;
    }

    @Override
    public final Object get() {
        switch (kind) {
            case 0:
                // Kind 0 needs both dependency and provider to be ValueHolder instances; the
                // context is read from the value field rather than through get.
                Context context = (Context) ((ValueHolder) dependency).value;
                Object object = ((ValueHolder) provider).get();
                return new PreferenceStore(context, (ConfigSource) object);
            default:
                ObjectMapper objectMapper = new ObjectMapper();
                BufferPool bufferPool = new BufferPool(9);
                Schedulers schedulers = Schedulers.instance;
                return new ServiceBuilder(objectMapper, bufferPool, schedulers, (ServiceConfig) ((ValueHolder) dependency).get(), provider);
        }
    }
}
