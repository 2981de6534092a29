/* Stand-in for Minecraft's Scoreboard (class_269): empty. */
package net.minecraft;

public class class_269 { }
