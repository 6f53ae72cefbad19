// Stand-in for Minecraft's net.minecraft.client.gui.components.EditBox, written from this mod's callers.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field with a cursor. Typing (charTyped) and editing keys (backspace, delete,
 * left/right/home/end) work while it is focused; every change of the text, and every setValue,
 * is reported to the responder. Text is cut to the maximum length (32 by default).
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
        cursor = Math.min(cursor, value.length());
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        onValueChange();
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setCursorPosition(int position) {
        cursor = Math.max(0, Math.min(value.length(), position));
    }

    /** Inserts text at the cursor (control characters and '\u00a7' are dropped; cut to the maximum length). */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(c -> c >= ' ' && c != 127 && c != '\u00a7').forEach(allowed::appendCodePoint);
        int room = maxLength - value.length();
        if (room <= 0 || allowed.length() == 0) {
            return;
        }
        String inserted = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
        onValueChange();
    }

    private void deleteChars(int offset) {
        int from = Math.max(0, Math.min(cursor, cursor + offset));
        int to = Math.min(value.length(), Math.max(cursor, cursor + offset));
        if (from == to) {
            return;
        }
        value = value.substring(0, from) + value.substring(to);
        cursor = from;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    private boolean canConsumeInput() {
        return isActive() && isFocused();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        // This stub handles only these six keys; Minecraft's edit box also selects text with
        // Shift, moves and deletes by word with Ctrl, and supports Ctrl+A/C/V/X, none of which
        // happen here.
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursor + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!canConsumeInput()) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    /** A click puts the cursor at the clicked character. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setCursorPosition((int) ((event.x() - getX() - 4) / Font.CHAR_WIDTH));
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // This stub draws only the text or the hint; Minecraft also draws the box's border, its
        // background and a blinking cursor.
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.text(font, hint, getX() + 4, getY() + (getHeight() - 8) / 2, 0xFF707070, false);
        } else {
            graphics.text(font, font.plainSubstrByWidth(value, getWidth() - 8), getX() + 4, getY() + (getHeight() - 8) / 2,
                    0xFFE0E0E0, true);
        }
    }
}
