// Stand-in for Minecraft 1.21.1 (net.minecraft.commands), not served by any registry: who a command's feedback goes to.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Entities (players keep what they receive) and the server (which logs and keeps it) are sources. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    boolean acceptsSuccess();

    boolean acceptsFailure();

    boolean shouldInformAdmins();
}
