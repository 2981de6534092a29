/* Stand-in for Minecraft's Formatting (class_124): only the colours the mod uses. */
package net.minecraft;

public enum class_124 {
    field_1080("gray"), field_1075("aqua"), field_1054("yellow"), field_1068("white"),
    field_1061("red"), field_1060("green"), field_1065("gold"), field_1063("dark_gray");

    final String colour;

    class_124(String colour) { this.colour = colour; }
}
