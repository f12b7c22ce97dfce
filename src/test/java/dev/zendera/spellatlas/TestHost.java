package dev.zendera.spellatlas;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

import org.lwjgl.glfw.GLFW;

/**
 * The host, booted once per JVM the start's way (the stand-in start's Main): the mods loaded for the
 * client in a fresh game folder, the world "world" opened and its player (an operator) logged in.
 * The start's mixins are not applied here: the tests' classes are not loaded by its transforming
 * class loader. Tests share this one world: each works on its own players or resets what it reads.
 * Below the host, the helpers the test classes share.
 */
final class TestHost {
    /** A spell id Iron's does not know. */
    static final String UNKNOWN = "irons_spellbooks:no_such_spell";
    private static Minecraft client;

    private TestHost() {
    }

    /** The client, in the world, booted on first use. */
    static synchronized Minecraft client() {
        if (client == null) {
            try {
                boot(Files.createTempDirectory("spell_atlas-test"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return client;
    }

    /** Boots the host in that game folder and opens the world "world" (a JVM of its own may pick its folder). */
    static synchronized Minecraft boot(Path gameDir) {
        client = Main.boot(gameDir);
        Main.join("world");
        return client;
    }

    /** The main class in a JVM of its own, on this JVM's class path, with the one -D setting given. */
    static ProcessBuilder ownJvm(String setting, Class<?> main, String... args) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-D" + setting, "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command);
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

    /** Runs the integrated server alone for that many ticks: jobs of the server, without the client's costly frames. */
    static void serverTicks(int ticks) {
        for (int i = 0; i < ticks; i++) server().tickServer(() -> true);
    }

    /** Logs in another player (no operator) over a connection with no client behind it. */
    static ServerPlayer join(String name) {
        return join(new GameProfile(UUID.randomUUID(), name), false);
    }

    /** Logs in that player (no operator); with record, its connection keeps what it is sent (read by sent). */
    static ServerPlayer join(GameProfile profile, boolean record) {
        MinecraftServer server = server();
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        if (record) setField(connection, "channel", new EmbeddedChannel());
        ServerPlayer p = new ServerPlayer(server, server.overworld(), profile);
        server.getPlayerList().placeNewPlayer(connection, p);
        return p;
    }

    /** Logs out those of the players still logged in. */
    static void logout(ServerPlayer... players) {
        for (ServerPlayer p : players) {
            if (server().getPlayerList().getPlayers().contains(p)) server().getPlayerList().remove(p);
        }
    }

    /** The payloads of that type sent to the player's recording connection (see join), oldest first. */
    static <T extends CustomPacketPayload> List<T> sent(ServerPlayer p, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        List<T> out = new ArrayList<>();
        for (Object o : ((EmbeddedChannel) field(p.connection.getConnection(), "channel")).outboundMessages()) {
            RegistryFriendlyByteBuf buf = o instanceof ByteBuf b ? new RegistryFriendlyByteBuf(b.duplicate()) : null;
            if (buf != null && buf.readUtf().equals(type.id().toString())) out.add(codec.decode(buf));
        }
        return out;
    }

    static AtlasData data(ServerPlayer p) {
        return p.getData(SpellAtlas.DISCOVERED);
    }

    /** Runs the line as that player, as the host runs a typed command, and returns what the player was told. */
    static List<String> as(ServerPlayer p, String line) {
        MinecraftServer server = server();
        int before = p.chatLog().size();
        server.getCommands().performPrefixedCommand(new CommandSourceStack(p, p.position(), p.serverLevel(),
                server.getProfilePermissions(p.getGameProfile()), p.getName().getString(), p.getDisplayName(),
                server, p), line);
        return chat(p).subList(before, p.chatLog().size());
    }

    /** What the player was told, in English. */
    static List<String> chat(ServerPlayer p) {
        return p.chatLog().stream().map(Component::getString).toList();
    }

    /** The client's chat since it held that many lines, in English. */
    static List<String> chatSince(int before) {
        List<Component> all = client().gui.getChat().getMessages();
        return all.subList(before, all.size()).stream().map(Component::getString).toList();
    }

    /** Every spell for the logged-in player, by the operator's command. */
    static void grantAll() {
        chat("/spellatlas grant " + player() + " all");
    }

    /** The mob, spawned two blocks beside the player. */
    static <T extends Mob> T spawn(EntityType<T> type, ServerPlayer near) {
        T mob = type.create(near.serverLevel());
        mob.moveTo(near.getX() + 2, near.getY(), near.getZ());
        near.serverLevel().addFreshEntity(mob);
        return mob;
    }

    /** The player casts the spell from a spell book, as Iron's does, once its cooldown is over and with mana to spare. */
    static boolean cast(ServerPlayer player, String spellId, LivingEntity target, int level) {
        AbstractSpell spell = SpellRegistry.getSpell(spellId);
        MagicData magic = MagicData.getPlayerMagicData(player);
        while (magic.isOnCooldown(spell, player.level().getGameTime())) serverTicks(1);
        magic.setMana(1000);
        return spell.cast(player, level, CastSource.SPELLBOOK, target);
    }

    static boolean cast(ServerPlayer player, String spellId, LivingEntity target) {
        return cast(player, spellId, target, 1);
    }

    /** Counted spells, none of them today's spell (which counts several times over), in the atlas's order. */
    static List<String> plainSpells() {
        return AtlasSpells.all().stream().map(AbstractSpell::getSpellId).filter(id -> !id.equals(DailySpell.get())).toList();
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    /** A key pressed and released on the client. */
    static void key(int glfwKey) {
        client().keyboardHandler.keyPress(0, glfwKey, 0, InputConstants.PRESS, 0);
        client().keyboardHandler.keyPress(0, glfwKey, 0, InputConstants.RELEASE, 0);
    }

    static void type(String text) {
        text.codePoints().forEach(c -> client().keyboardHandler.charTyped(0, c, 0));
    }

    /** A left click at GUI coordinates. */
    static void click(double x, double y) {
        click(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
    }

    /** A click (press and release) of that mouse button at GUI coordinates, in the middle of the GUI pixel. */
    static void click(double x, double y, int button) {
        Minecraft mc = client();
        double scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.onMove(0, x * scale + scale / 2, y * scale + scale / 2);
        mc.mouseHandler.onPress(0, button, InputConstants.PRESS, 0);
        mc.mouseHandler.onPress(0, button, InputConstants.RELEASE, 0);
    }

    /** A field of the object or a superclass, read by reflection (screen layouts are private); on a Class, its static one. */
    static Object field(Object on, String name) {
        try {
            return declared(on, name).get(on instanceof Class ? null : on);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field as field reads it. */
    static void setField(Object on, String name, Object value) {
        try {
            declared(on, name).set(on instanceof Class ? null : on, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field declared(Object on, String name) {
        for (Class<?> c = on instanceof Class<?> type ? type : on.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls a declared method by name and argument count; on a class name, a static one. */
    static Object call(Object on, String name, Object... args) {
        try {
            Class<?> c = on instanceof String cls ? Class.forName(cls) : on.getClass();
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(on instanceof String ? null : on, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException(name);
    }
}
