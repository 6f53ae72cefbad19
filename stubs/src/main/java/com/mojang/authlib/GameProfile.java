// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile, written from this mod's callers.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;
import java.util.Objects;
import java.util.UUID;

/** A player's identity: UUID, name and (skin etc.) properties. Value type. */
public record GameProfile(UUID id, String name, PropertyMap properties) {
    public GameProfile {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(name, "name");
        properties = properties == null ? new PropertyMap() : properties;
    }

    public GameProfile(UUID id, String name) {
        this(id, name, new PropertyMap());
    }
}
