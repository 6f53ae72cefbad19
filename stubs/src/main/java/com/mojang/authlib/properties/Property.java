// Stand-in for Mojang authlib's com.mojang.authlib.properties.Property, written from this mod's callers.
package com.mojang.authlib.properties;

/** One named profile property (e.g. "textures"), with an optional signature. */
public record Property(String name, String value, String signature) {
}
