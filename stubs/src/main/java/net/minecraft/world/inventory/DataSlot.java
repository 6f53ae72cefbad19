// Stand-in for Minecraft's net.minecraft.world.inventory.DataSlot, written from this mod's callers.
package net.minecraft.world.inventory;

/** One int a menu keeps in sync; subclasses decide where the value lives. */
public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);
}
