// Stand-in for Minecraft 1.21.1 (net.minecraft.server), not served by any registry: the integrated server of one world folder, ticked by its caller.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * One thread, no loop of its own: initServer starts the server (server configs, the overworld,
 * commands, the data load, ServerStartedEvent), the caller drives it with tickServer and ends it
 * with stopServer. Tasks given to execute run at the start of the next tick.
 */
public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private Commands commands;
    private final ReloadableServerRegistries.Holder registries = new ReloadableServerRegistries.Holder();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final List<Component> chat = new ArrayList<>();
    private ResourceManager resourceManager;
    private int tickCount;

    /** A server on the world folder (created when missing); initServer starts it. */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(this.worldDir);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create the world folder " + this.worldDir, e);
        }
        playerList = new PlayerList(this);
    }

    /**
     * Starts the server (the mods must be loaded first): it becomes the current server and loads
     * the SERVER configs, the overworld is made, the commands are built (RegisterCommandsEvent),
     * the data is loaded (AddReloadListenerEvent) and ServerStartedEvent is posted.
     */
    public void initServer() {
        if (commands != null) throw new IllegalStateException("The server is already started");
        ServerLifecycleHooks.handleServerAboutToStart(this);
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, this.worldDir));
        commands = new Commands();
        loadData();
        ServerLifecycleHooks.handleServerStarted(this);
    }

    /** One tick: the queued tasks, ServerTickEvent.Pre, every level (its entities tick), ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        // The config file watcher, once a second.
        if (tickCount % 20 == 0) ConfigTracker.INSTANCE.checkForChanges();
    }

    /** Queues the task for the start of the next tick. */
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) task.run();
    }

    /** Logs everyone out, saves the levels' data and stops. */
    public void stopServer() {
        for (var player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.save();
        ServerLifecycleHooks.handleServerStopped(this);
    }

    /** The datapack reload of /reload: the data is read again, then every player gets it (OnDatapackSyncEvent). */
    public void reloadResources() {
        loadData();
        playerList.reloadResources();
    }

    /**
     * The packs are the classpath entries holding data/ (lowest) and each folder of the world's
     * datapacks folder, by name. Loot tables are read, then every listener added through
     * AddReloadListenerEvent reads its data.
     */
    private void loadData() {
        Map<String, Path> packs = MultiPackResourceManager.classpathPacks(PackType.SERVER_DATA);
        Path datapacks = getWorldPath(LevelResource.DATAPACK_DIR);
        if (Files.isDirectory(datapacks)) {
            try (Stream<Path> list = Files.list(datapacks)) {
                list.filter(Files::isDirectory).sorted().forEach(pack -> packs.put("file/" + pack.getFileName(), pack));
            } catch (IOException e) {
                LOGGER.warn("Cannot list the datapacks of {}", worldDir, e);
            }
        }
        resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA, packs);
        registries.reload(resourceManager);
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        for (PreparableReloadListener listener : event.getListeners()) listener.reload(resourceManager);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public int getTickCount() {
        return tickCount;
    }

    public Commands getCommands() {
        return commands;
    }

    /** The server console as a command source: permission 4, at the world spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        BlockPos spawn = level.getSharedSpawnPos();
        return new CommandSourceStack(this, new Vec3(spawn.getX(), spawn.getY(), spawn.getZ()), level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    /** 4 for an operator, else 0. */
    public int getProfilePermissions(GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return registries;
    }

    /** The game folder the server runs in. */
    public Path getServerDirectory() {
        return FMLPaths.GAMEDIR.get();
    }

    /** A folder or file of the world folder. */
    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.getId()).normalize();
    }

    // ------------------------------------------------------------------ the console as a command source

    /** Logged, and kept in chatLog(). */
    @Override
    public void sendSystemMessage(Component message) {
        chat.add(message);
        LOGGER.info(message.getString());
    }

    /** Every message the console was sent (command feedback), oldest first. */
    public List<Component> chatLog() {
        return chat;
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
