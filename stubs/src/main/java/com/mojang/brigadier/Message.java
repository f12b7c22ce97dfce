// Stand-in for Mojang's Brigadier (com.mojang.brigadier), not served by any registry: the text of a command message; Minecraft's Component implements it.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
