// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTab, written from this mod's callers.
package net.minecraft.world.item;

/** A page of the creative inventory; the stand-in names tabs by their keys (CreativeModeTabs) only. */
public class CreativeModeTab {
}
