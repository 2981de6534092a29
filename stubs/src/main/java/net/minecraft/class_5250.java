/*
 * Stand-in for Minecraft's MutableText (class_5250): a literal with one formatting and appended
 * siblings, which inherit it. toString() shows the formatting as <colour>…</colour>.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_124 formatting;

    class_5250(String text) { this.text = text; }

    /** formatted */
    public class_5250 method_27692(class_124 f) { formatting = f; return this; }

    /** append */
    public class_5250 method_10852(class_2561 sibling) { siblings.add(sibling); return this; }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(text);
        for (class_2561 s : siblings) sb.append(s);
        return formatting == null ? sb.toString() : "<" + formatting.colour + ">" + sb + "</" + formatting.colour + ">";
    }
}
