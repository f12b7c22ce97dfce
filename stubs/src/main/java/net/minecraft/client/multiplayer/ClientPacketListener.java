// Stand-in for Minecraft's client (net.minecraft.client.multiplayer), not served by any registry: the client's side of the connection: commands (client ones first), chat, titles, sounds, particles and opened menus from the server.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.CraftingScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.CraftingMenu;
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
        } else if (packet instanceof ClientboundOpenScreenPacket screen) {
            this.handleOpenScreen(screen);
        } else if (packet instanceof ClientboundSoundPacket sound) {
            this.handleSoundEvent(sound);
        } else if (packet instanceof ClientboundLevelParticlesPacket particles) {
            this.handleParticleEvent(particles);
        }
    }

    /** The particles added to the client's level, spread around the point (one with no spread for a count of 0). */
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        if (this.minecraft.level == null) return;
        var random = this.minecraft.level.random;
        if (packet.count() == 0) {
            this.minecraft.level.addParticle(packet.particle(), packet.x(), packet.y(), packet.z(),
                    packet.maxSpeed() * packet.xDist(), packet.maxSpeed() * packet.yDist(), packet.maxSpeed() * packet.zDist());
            return;
        }
        for (int i = 0; i < packet.count(); i++) {
            this.minecraft.level.addParticle(packet.particle(), packet.x() + random.nextGaussian() * packet.xDist(),
                    packet.y() + random.nextGaussian() * packet.yDist(), packet.z() + random.nextGaussian() * packet.zDist(),
                    random.nextGaussian() * packet.maxSpeed(), random.nextGaussian() * packet.maxSpeed(),
                    random.nextGaussian() * packet.maxSpeed());
        }
    }

    public void handleSoundEvent(ClientboundSoundPacket packet) {
        this.minecraft.getSoundManager().play(new SimpleSoundInstance(packet.sound().value(), packet.source(),
                packet.volume(), packet.pitch()));
    }

    /**
     * The screen of the menu the server opened (the menu is shared in memory), shown at the next
     * tick: the game handles this packet on its main thread once it arrives, so the frames painted
     * in between still show the screen that asked.
     */
    public void handleOpenScreen(ClientboundOpenScreenPacket packet) {
        this.minecraft.tell(() -> {
            LocalPlayer player = this.minecraft.player;
            if (player != null && player.serverPlayer().containerMenu instanceof CraftingMenu menu) {
                player.containerMenu = menu;
                this.minecraft.setScreen(new CraftingScreen(menu, player.getInventory(), packet.title()));
            }
        });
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
