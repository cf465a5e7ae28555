/*
 * Static helpers that resolve components from a Firebase ComponentContainer. Most wrap a Class in
 * an unqualified Qualified key before asking for an instance, a deferred handle, a provider, a set
 * or a set provider; getOptionalInstance and getSetInstance take the Qualified key directly.
 */
package app.components;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

public abstract class ComponentLookup {
    public static Object getOptionalInstance(ComponentContainer c, Qualified type) {
        Provider provider = c.getProvider(type);
        // When the container gives no provider, null is returned instead of calling get on it.
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    public static Object getInstance(ComponentContainer container, Class cls) {
        return container.get(Qualified.unqualified(cls));
    }

    public static Deferred getDeferred(ComponentContainer container, Class cls) {
        return container.getDeferred(Qualified.unqualified(cls));
    }

    public static Provider getProvider(ComponentContainer container, Class cls) {
        return container.getProvider(Qualified.unqualified(cls));
    }

    public static Set getSetInstance(ComponentContainer container, Qualified qualified) {
        // The set is fetched through its provider and read at once, then cast because the Provider
        // here is raw.
        return (Set) container.setOfProvider(qualified).get();
    }

    public static Set getSet(ComponentContainer container, Class cls) {
        return container.setOf(Qualified.unqualified(cls));
    }

    public static Provider getSetProvider(ComponentContainer container, Class cls) {
        return container.setOfProvider(Qualified.unqualified(cls));
    }
}
