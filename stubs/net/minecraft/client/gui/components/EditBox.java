// Stand-in for Minecraft's EditBox: a one-line text field that, focused, takes typed characters and
// Backspace at the end of its text, up to its maximum length (32 unless set). A filter may refuse a new
// value; the responder hears every change.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keeps its text with no cursor, so typing and Backspace always work at the end of the text.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private java.util.function.Consumer<String> responder;
    private java.util.function.Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        String old = value;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null && !value.equals(old)) responder.accept(value);
    }

    public void setHint(Component hint) {
    }

    public void setResponder(java.util.function.Consumer<String> responder) {
        this.responder = responder;
    }

    public void setFilter(java.util.function.Predicate<String> filter) {
        this.filter = filter;
    }

    public String getValue() {
        return value;
    }

    public void setMaxLength(int length) {
        maxLength = length;
        setValue(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !active) return false;
        if (value.length() < maxLength) setValue(value + codePoint);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !active) return false;
        // 259 is GLFW's Backspace
        if (keyCode != 259) return false;
        // Only Backspace is handled here, unlike Minecraft's field, which also takes Delete, the
        // arrow keys, selection and clipboard shortcuts.
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.drawString(font, value, getX() + 4, getY() + (height - 8) / 2, 0xE0E0E0);
    }
}
