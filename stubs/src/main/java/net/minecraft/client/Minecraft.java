// Stand-in for Minecraft's client (net.minecraft.client), not served by any registry: the headless client in the same JVM and thread as the integrated server; the start ticks and renders it.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client. The start makes one (after the mods are constructed), then calls {@link #runTick()}
 * until {@link #isRunning()} is false, and {@link #destroy()} at the end. Input goes through
 * {@link #keyboardHandler} and {@link #mouseHandler}; every tick paints a frame into
 * {@link #getMainRenderTarget()}, which Screenshot.grab writes as a PNG.
 */
public class Minecraft {
    /** The name the local player plays as. */
    public static final String PLAYER_NAME = "Dev";

    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font;
    public final Gui gui;
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    @Nullable
    public MultiPlayerGameMode gameMode;
    @Nullable
    public Screen screen;

    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final RenderBuffers renderBuffers;
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ToastComponent toasts;
    private final SoundManager soundManager;
    private final ChatListener chatListener;
    private final ResourceManager resourceManager;
    private final LevelStorageSource levelSource;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    @Nullable
    private MinecraftServer singleplayerServer;
    @Nullable
    private ClientPacketListener connection;
    private boolean running = true;

    /** A client with a 1920×1080 window (full HD; GUI scale 4 by default). */
    public Minecraft(File gameDirectory) {
        this(gameDirectory, 1920, 1080);
    }

    /**
     * Makes the client the instance, posts the client registration events to the mod buses
     * (key mappings, entity renderers, GUI layers) and shows the title screen.
     */
    public Minecraft(File gameDirectory, int width, int height) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = new Window(width, height);
        this.mainRenderTarget = new RenderTarget(width, height);
        this.font = new Font();
        this.options = new Options(this, gameDirectory);
        this.resizeDisplay();
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.renderBuffers = new RenderBuffers();
        this.entityRenderDispatcher = new EntityRenderDispatcher(this.font);
        EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
        ModLoader.postEvent(renderers);
        this.entityRenderDispatcher.createRenderers(renderers.providers());
        this.gui = new Gui(this);
        this.toasts = new ToastComponent(this);
        this.soundManager = new SoundManager();
        this.chatListener = new ChatListener(this);
        this.resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
        this.levelSource = LevelStorageSource.createDefault(gameDirectory.toPath().resolve("saves"));
        this.setScreen(new TitleScreen());
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ---- screens -----------------------------------------------------------------------------

    /** Closes the open screen (removed) and opens the new one (added, then init at the GUI size). Null with no world goes to the title screen. */
    public void setScreen(@Nullable Screen guiScreen) {
        if (guiScreen == null && this.level == null) {
            guiScreen = new TitleScreen();
        }
        Screen old = this.screen;
        if (old != null && guiScreen != old) {
            old.removed();
        }
        this.screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.added();
            guiScreen.init(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
        KeyMapping.releaseAll();
    }

    // ---- the loop ----------------------------------------------------------------------------

    /** One game tick: queued tasks, the integrated server's tick, the client's tick, then a frame. */
    public void runTick() {
        this.runAllTasks();
        if (this.singleplayerServer != null) {
            this.singleplayerServer.tickServer(() -> true);
        }
        this.runAllTasks();
        this.tick();
        this.renderFrame();
    }

    /** The client tick: ClientTickEvent.Pre, the GUI, the screen, the key mappings, ClientTickEvent.Post. */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (this.player != null) {
            this.player.syncFromServer();
        }
        this.gui.tick();
        if (this.screen != null) {
            this.screen.tick();
        }
        if (this.player != null) {
            this.handleKeybinds();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void handleKeybinds() {
        while (this.options.keyInventory.consumeClick()) {
            if (this.screen == null) {
                this.setScreen(new net.minecraft.client.gui.screens.inventory.InventoryScreen(this.player));
            }
        }
    }

    /** Paints a frame: the world (recorded 3D), the HUD layers, the open screen, the toasts. */
    public void renderFrame() {
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        GuiGraphics graphics = new GuiGraphics(this, this.mainRenderTarget.image());
        DeltaTracker delta = DeltaTracker.ONE;
        int width = this.window.getGuiScaledWidth();
        int height = this.window.getGuiScaledHeight();
        int mouseX = (int) this.mouseHandler.guiX();
        int mouseY = (int) this.mouseHandler.guiY();
        if (this.level != null && this.player != null) {
            graphics.fillGradient(0, 0, width, height * 2 / 3, 0xFF78A7FF, 0xFFC0D8FF);
            graphics.fill(0, height * 2 / 3, width, height, 0xFF5D8C3A);
            this.renderLevel(delta);
            this.gui.render(graphics, delta);
        } else {
            graphics.fill(0, 0, width, height, 0xFF1E1B17);
        }
        if (this.screen != null) {
            Screen current = this.screen;
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(current, graphics, mouseX, mouseY)).isCanceled()) {
                current.renderWithTooltip(graphics, mouseX, mouseY, 1.0F);
                NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(current, graphics, mouseX, mouseY));
            }
        }
        this.toasts.render(graphics);
        graphics.close();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    /**
     * The world, recorded only: the camera at the player's eyes, each entity through its
     * renderer (name tags posting RenderNameTagEvent), RenderLevelStageEvent for each stage.
     */
    private void renderLevel(DeltaTracker delta) {
        float partialTick = delta.getGameTimeDeltaPartialTick(false);
        Camera camera = this.entityRenderDispatcher.camera;
        camera.setup(this.player, partialTick);
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = this.renderBuffers.bufferSource();
        buffers.clearDrawn();
        this.stage(RenderLevelStageEvent.Stage.AFTER_SKY, pose, delta, camera);
        this.stage(RenderLevelStageEvent.Stage.AFTER_SOLID_BLOCKS, pose, delta, camera);
        Vec3 cam = camera.getPosition();
        for (Entity entity : this.level.entitiesForRendering()) {
            if (entity == this.player || entity.getUUID().equals(this.player.getUUID())) {
                continue;
            }
            Vec3 at = entity.getPosition(partialTick);
            this.entityRenderDispatcher.render(entity, at.x - cam.x, at.y - cam.y, at.z - cam.z, entity.getYRot(),
                    partialTick, pose, buffers, LightTexture.FULL_BRIGHT);
        }
        buffers.endBatch();
        this.stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, pose, delta, camera);
        this.stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, pose, delta, camera);
        this.stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, pose, delta, camera);
        this.stage(RenderLevelStageEvent.Stage.AFTER_WEATHER, pose, delta, camera);
        this.stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, pose, delta, camera);
        buffers.endBatch();
    }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack pose, DeltaTracker delta, Camera camera) {
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, delta, camera));
    }

    /** Queues a task for the start of the next tick. */
    public void tell(Runnable task) {
        this.tasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = this.tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    /** Asks the loop to end; the start then calls destroy(). */
    public void stop() {
        this.running = false;
    }

    /** Leaves the world (saving it) and ends the client. */
    public void destroy() {
        this.running = false;
        this.disconnect();
    }

    // ---- worlds ------------------------------------------------------------------------------

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, this.levelSource);
    }

    public LevelStorageSource getLevelSource() {
        return this.levelSource;
    }

    /**
     * Starts the integrated server in the world folder and joins it: the player (an operator,
     * named {@link #PLAYER_NAME}) is logged in over a memory connection, the client gets its level
     * and player, ClientPlayerNetworkEvent.LoggingIn and RegisterClientCommandsEvent are posted
     * and the screen closes.
     */
    public void doWorldLoad(Path worldDirectory) {
        MinecraftServer server = new MinecraftServer(worldDirectory);
        server.initServer();
        this.singleplayerServer = server;
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        server.getPlayerList().op(profile);
        ServerLevel overworld = server.overworld();
        ServerPlayer serverPlayer = new ServerPlayer(server, overworld, profile);
        this.level = new ClientLevel(overworld);
        this.connection = new ClientPacketListener(this, profile);
        this.player = new LocalPlayer(this, this.level, this.connection, serverPlayer);
        this.gameMode = new MultiPlayerGameMode(this, this.connection);
        server.getPlayerList().placeNewPlayer(Connection.memory(() -> this.player, this::handleServerPacket), serverPlayer);
        this.player.syncFromServer();
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(this.gameMode, this.player, this.connection));
        this.connection.registerCommands();
        this.setScreen(null);
    }

    /** A vanilla packet the server sent the local player (chat, titles). */
    private void handleServerPacket(Packet<?> packet) {
        if (this.connection != null) {
            this.connection.handlePacket(packet);
        }
    }

    /** Leaves the world: ClientPlayerNetworkEvent.LoggingOut, then the integrated server stops. */
    public void disconnect() {
        if (this.player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(this.gameMode, this.player, this.connection));
        }
        MinecraftServer server = this.singleplayerServer;
        this.singleplayerServer = null;
        this.player = null;
        this.level = null;
        this.gameMode = null;
        this.connection = null;
        if (server != null) {
            server.stopServer();
        }
        if (this.running) {
            this.setScreen(new TitleScreen());
        }
    }

    @Nullable
    public MinecraftServer getSingleplayerServer() {
        return this.singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return this.singleplayerServer != null;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return this.connection;
    }

    // ---- parts -------------------------------------------------------------------------------

    public Window getWindow() {
        return this.window;
    }

    /** Applies options.guiScale() to the window (0 = as large as fits) and re-lays the open screen. */
    public void resizeDisplay() {
        int scale = this.window.calculateScale(this.options.guiScale().get(), false);
        this.window.setGuiScale(scale);
        if (this.screen != null) {
            this.screen.resize(this, this.window.getGuiScaledWidth(), this.window.getGuiScaledHeight());
        }
    }

    public RenderTarget getMainRenderTarget() {
        return this.mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        return this.renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return this.entityRenderDispatcher;
    }

    public ToastComponent getToasts() {
        return this.toasts;
    }

    public SoundManager getSoundManager() {
        return this.soundManager;
    }

    public ChatListener getChatListener() {
        return this.chatListener;
    }

    public ResourceManager getResourceManager() {
        return this.resourceManager;
    }
}
