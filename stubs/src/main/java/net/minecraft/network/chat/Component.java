// Stand-in for Minecraft's net.minecraft.network.chat.Component, written from this mod's callers.
package net.minecraft.network.chat;

/**
 * A chat text: a literal or a translation key with arguments, a style, and appended siblings.
 * getString() gives the plain text, with translation keys resolved through the en_us language
 * files on the classpath (the key itself when it is not found).
 */
public interface Component {
    String getString();

    Style getStyle();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslatable(key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, args);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }
}
