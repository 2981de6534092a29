/* Stand-in for Minecraft's ScoreboardObjective (class_266): empty. */
package net.minecraft;

public class class_266 { }
