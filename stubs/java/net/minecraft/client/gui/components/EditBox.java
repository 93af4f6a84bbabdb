// Stand-in for Minecraft's EditBox: a one-line text field that takes typed characters while focused.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int MAX_LENGTH = 32;
    private String value = "";
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        String v = text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text;
        if (v.equals(value)) return;
        value = v;
        if (responder != null) responder.accept(v);
    }

    /** A character appends; '\b' stands for the Backspace key. */
    @Override
    public boolean charTyped(char c) {
        if (!active || !isFocused()) return false;
        if (c == '\b') {
            if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        } else if (c >= ' ' && c != 127) {
            // Always appends at the end, unlike Minecraft's EditBox, which inserts at the cursor,
            // replaces any selection and also rejects the section sign.
            setValue(value + c);
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {}

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}

    @Override
    public String toString() {
        return super.toString() + " value=\"" + value + "\""
                + (value.isEmpty() && hint != null ? " hint=\"" + hint.getString() + "\"" : "")
                + (isFocused() ? " focused" : "");
    }
}
