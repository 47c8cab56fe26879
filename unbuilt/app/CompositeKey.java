package app;

import java.util.Arrays;

public final class CompositeKey {
    public final KeyOwner owner;
    public final String name;
    public final int hash;

    /**
     * The hash is fixed at construction; owner and name are final, so it stays valid while the key
     * sits in a hash map.
     */
    public CompositeKey(KeyOwner owner, String name) {
        this.owner = owner;
        KeyScope scope = KeyScope.INSTANCE;
        this.name = name;
        // Arrays.hashCode accepts null elements, so a null owner or name still hashes.
        this.hash = Arrays.hashCode(new Object[] {owner, scope, name});
    }

    public boolean equals(final Object obj) {
        if (obj == null)
            return false;
        if (obj == this)
            return true;
        if (!(obj instanceof CompositeKey))
            return false;
        final CompositeKey anotherKey = (CompositeKey) obj;
        return CoroutineUtils.equal(owner, anotherKey.owner) &&
                CoroutineUtils.equal(KeyScope.INSTANCE, KeyScope.INSTANCE)
                && CoroutineUtils.equal(name, anotherKey.name);
    }

    public final int hashCode() {
        return hash;
    }
}
