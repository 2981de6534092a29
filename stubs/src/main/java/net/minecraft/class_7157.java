/* Stand-in for Minecraft's CommandRegistryAccess (class_7157): empty. */
package net.minecraft;

public interface class_7157 { }
