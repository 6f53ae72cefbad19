// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor, written from this mod's callers.
package net.minecraft.network.syncher;

/** Names one synced entity value by its id. */
public record EntityDataAccessor<T>(int id) {
}
