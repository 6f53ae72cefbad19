// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent, written from this mod's callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/** The one Component implementation: literal text or a translation, plus style and siblings. */
public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, null);
    }

    static MutableComponent ofTranslatable(String key, Object[] args) {
        return new MutableComponent(null, Objects.requireNonNull(key), args == null ? new Object[0] : args.clone());
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(key == null ? text : Translations.format(Translations.lookup(key), args));
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args == null ? null : args.clone());
        copy.style = style;
        for (Component sibling : siblings) {
            // Copies each sibling as well, whereas Minecraft's copy shares the sibling objects.
            copy.siblings.add(sibling.copy());
        }
        return copy;
    }

    /** The appended components, in order (read-only). */
    public List<Component> getSiblings() {
        // Minecraft returns the live list, which callers can add to.
        return java.util.Collections.unmodifiableList(siblings);
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent that && Objects.equals(text, that.text) && Objects.equals(key, that.key)
                && Arrays.deepEquals(args, that.args) && style.equals(that.style) && siblings.equals(that.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.deepHashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        String head = key == null ? "literal{" + text + "}" : "translatable{" + key + ", " + Arrays.deepToString(args) + "}";
        return head + (style.equals(Style.EMPTY) ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : "+" + siblings);
    }
}
