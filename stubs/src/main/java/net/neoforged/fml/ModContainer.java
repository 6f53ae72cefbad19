// Stand-in for NeoForge's net.neoforged.fml.ModContainer, written from this mod's callers.
package net.neoforged.fml;

/** What the host knows about a loaded mod; passed to the @Mod constructor. */
public class ModContainer {
    private final String modId;

    public ModContainer(String modId) {
        this.modId = modId;
    }
}
