// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, written from this mod's callers.
package net.minecraft.world.damagesource;

/** What hurt an entity; the mod only names the type. */
public final class DamageSource {
}
