package dev.zendera.spellatlas;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The host, booted once per JVM the start's way (the stand-in start's Main): the mods loaded for the
 * client in a fresh game folder, the world "world" opened and its player (an operator) logged in.
 * The start's mixins are not applied here: the tests' classes are not loaded by its transforming
 * class loader. Tests share this one world: each works on its own players or resets what it reads.
 */
final class TestHost {
    private static Minecraft client;

    private TestHost() {
    }

    /** The client, in the world, booted on first use. */
    static synchronized Minecraft client() {
        if (client == null) {
            try {
                client = Main.boot(Files.createTempDirectory("spell_atlas-test"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Main.join("world");
        }
        return client;
    }

    /** The name the logged-in player plays as. */
    static String player() {
        return client().player.getName().getString();
    }

    /** Types the line into the chat as the player, as the start does, and returns the chat it brought, in English. */
    static List<String> chat(String line) {
        client();
        return Main.command(line);
    }

    static MinecraftServer server() {
        return client().getSingleplayerServer();
    }

    /** The server side of the logged-in player. */
    static ServerPlayer serverPlayer() {
        return server().getPlayerList().getPlayerByName(player());
    }

    /** Runs the client and the integrated server for that many ticks. */
    static void tick(int ticks) {
        client();
        Main.tick(ticks);
    }

    /** Logs in another player (no operator) over a connection with no client behind it. */
    static ServerPlayer join(String name) {
        MinecraftServer server = server();
        ServerPlayer p = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
        server.getPlayerList().placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), p);
        return p;
    }
}
