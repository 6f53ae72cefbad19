// Stand-in for Mojang authlib's com.mojang.authlib.properties.PropertyMap, written from this mod's callers.
package com.mojang.authlib.properties;

import com.google.common.collect.ForwardingMultimap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

/** Profile properties by name; a Guava multimap (the caller copies one with putAll and wraps a new one). */
public class PropertyMap extends ForwardingMultimap<String, Property> {
    private final Multimap<String, Property> properties;

    public PropertyMap() {
        this(LinkedHashMultimap.create());
    }

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = properties;
    }

    @Override
    protected Multimap<String, Property> delegate() {
        return properties;
    }
}
