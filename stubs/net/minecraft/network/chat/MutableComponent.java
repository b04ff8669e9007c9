// Stand-in for Minecraft's chat text with a style and appended parts; getString() shows a color as an ANSI color.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    @Override
    public String getString() {
        Integer c = style.color();
        StringBuilder out = new StringBuilder(c == null ? text
                : String.format("\u001b[38;2;%d;%d;%dm%s\u001b[0m", c >> 16, c >> 8 & 255, c & 255, text));
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }
}
