package dev.zendera.spellatlas.api;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/** Fired on the NeoForge game bus when a player changes their displayed title. */
public class TitleChangedEvent extends Event {
    private final ServerPlayer player;
    private final String oldTitle;
    private final String newTitle;

    /**
     * Both titles are stored as passed. The empty string is the value SpellAtlasApi.setTitle takes
     * for no title.
     */
    public TitleChangedEvent(ServerPlayer player, String oldTitle, String newTitle) {
        this.player = player;
        this.oldTitle = oldTitle;
        this.newTitle = newTitle;
    }

    public ServerPlayer getPlayer() { return player; }
    public String getOldTitle() { return oldTitle; }
    public String getNewTitle() { return newTitle; }
}
