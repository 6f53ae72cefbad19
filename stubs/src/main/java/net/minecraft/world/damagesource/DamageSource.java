// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, written from this mod's callers.
package net.minecraft.world.damagesource;

/** What hurt an entity; a plain value named by its damage type. */
public record DamageSource(String type) {
}
