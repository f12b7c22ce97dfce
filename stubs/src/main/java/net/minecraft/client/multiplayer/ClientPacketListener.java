// Stand-in for Minecraft's client (net.minecraft.client.multiplayer), not served by any registry: the client's side of the connection: commands (client ones first), chat and titles from the server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final GameProfile localGameProfile;
    private CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    public ClientPacketListener(Minecraft minecraft, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.localGameProfile = localGameProfile;
    }

    /** Collects the client commands: RegisterClientCommandsEvent on the game bus, over a fresh dispatcher. */
    public void registerCommands() {
        this.clientCommands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(this.clientCommands));
    }

    /**
     * A command typed in chat (without the slash): a client command runs here (its error in red
     * in the chat); anything else runs on the integrated server as the player.
     */
    public void sendCommand(String command) {
        ServerPlayer serverPlayer = this.minecraft.player.serverPlayer();
        CommandSourceStack source = sourceOf(serverPlayer);
        ParseResults<CommandSourceStack> parse = this.clientCommands.parse(command, source);
        if (!parse.getContext().getNodes().isEmpty()) {
            try {
                this.clientCommands.execute(parse);
            } catch (CommandSyntaxException e) {
                this.minecraft.gui.getChat().addMessage(Component.literal(e.getMessage()).withStyle(ChatFormatting.RED));
            }
            return;
        }
        MinecraftServer server = this.minecraft.getSingleplayerServer();
        if (server != null) {
            server.getCommands().performPrefixedCommand(sourceOf(serverPlayer), command);
        }
    }

    /** The player as a command source: at its position, with its permission level. */
    private static CommandSourceStack sourceOf(ServerPlayer player) {
        return new CommandSourceStack(player, player.position(), player.serverLevel(),
                player.server.getProfilePermissions(player.getGameProfile()), player.getName().getString(),
                player.getDisplayName(), player.server, player);
    }

    /** A message typed in chat: a leading slash makes it a command. */
    public void sendChat(String message) {
        if (message.startsWith("/")) {
            this.sendCommand(message.substring(1));
        } else {
            this.minecraft.gui.getChat().addMessage(Component.translatable("chat.type.text",
                    this.localGameProfile.getName(), message));
        }
    }

    // ---- packets from the server ---------------------------------------------------------------

    /** A vanilla packet from the server, handed to its handler; others are ignored. */
    public void handlePacket(Packet<?> packet) {
        if (packet instanceof ClientboundSystemChatPacket chat) {
            this.handleSystemChat(chat);
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            this.setTitleText(title);
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            this.setSubtitleText(subtitle);
        } else if (packet instanceof ClientboundSetTitlesAnimationPacket times) {
            this.setTitlesAnimation(times);
        }
    }

    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        this.minecraft.getChatListener().handleSystemMessage(packet.content(), packet.overlay());
    }

    public void setTitleText(ClientboundSetTitleTextPacket packet) {
        this.minecraft.gui.setTitle(packet.text());
    }

    public void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {
        this.minecraft.gui.setSubtitle(packet.text());
    }

    public void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
        this.minecraft.gui.setTimes(packet.getFadeIn(), packet.getStay(), packet.getFadeOut());
    }
}
