// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist, written from this mod's callers.
package net.neoforged.api.distmarker;

/** The side a class is loaded on. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
