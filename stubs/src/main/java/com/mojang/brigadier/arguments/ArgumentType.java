/* Stand-in for Brigadier's ArgumentType: a marker for the argument's value type. */
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> { }
