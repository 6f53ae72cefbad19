// Stand-in for Minecraft's net.minecraft.client.input.CharacterEvent (host-facing: typing), written for this mod's host.
package net.minecraft.client.input;

/** One typed character (a Unicode code point) with modifier bits. */
public record CharacterEvent(int codepoint, int modifiers) {
    public CharacterEvent(int codepoint) {
        this(codepoint, 0);
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
