// Stand-in for NeoForge's mod loader FML (net.neoforged.fml), not served by any registry: finds, builds and sets up the mods as FML does.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;

/**
 * The loader, in the order FML runs it: every classpath entry holding META-INF/neoforge.mods.toml
 * is scanned with ASM for @Mod and @EventBusSubscriber classes; each @Mod class of a loaded mod
 * whose dist allows this side is constructed (constructor parameters IEventBus, ModContainer and
 * Dist as declared); each @EventBusSubscriber class for this side has its static @SubscribeEvent
 * methods subscribed, an IModBusEvent listener to its mod's bus and any other to
 * NeoForge.EVENT_BUS. Then RegisterEvent (DeferredRegister entries), EntityAttributeCreationEvent
 * and EntityAttributeModificationEvent (CommonHooks.modifyAttributes), the COMMON configs (and on
 * the client the CLIENT configs) from the config folder with ModConfigEvent.Loading,
 * RegisterPayloadHandlersEvent, FMLCommonSetupEvent and on the client FMLClientSetupEvent.
 *
 * <p>The client stand-in posts its own registration events afterwards through postEvent.
 */
public final class ModLoader {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private static Dist dist;
    /** The first mod id of the mods.toml being scanned: the mod of subscribers that name none. */
    private static String fileModId;

    private ModLoader() {
    }

    /** Loads every mod for the side, once per JVM: the start and the test fixture call this first. */
    public static synchronized void load(Dist side) {
        if (dist != null) {
            if (dist != side) throw new IllegalStateException("The mods are already loaded for " + dist);
            return;
        }
        dist = side;
        List<Scanned> scanned = new ArrayList<>();
        for (Path root : modRoots()) {
            readModsToml(root.resolve(MODS_TOML));
            scanned.addAll(scan(root));
        }
        for (Scanned s : scanned) {
            if (s.modId != null && s.isMod && allows(s.dists)) construct(s);
        }
        for (Scanned s : scanned) {
            if (!s.isMod && allows(s.dists)) subscribe(s);
        }
        postEvent(new RegisterEvent());
        CommonHooks.modifyAttributes();
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON, FMLPaths.CONFIGDIR.get());
        if (side.isClient()) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, FMLPaths.CONFIGDIR.get());
        postEvent(new RegisterPayloadHandlersEvent());
        postEvent(new FMLCommonSetupEvent());
        if (side.isClient()) postEvent(new FMLClientSetupEvent());
    }

    /** Posts a mod-bus event on every loaded mod's bus, in load order. */
    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        for (ModContainer container : ModList.get().containers()) container.getEventBus().post(event);
    }

    private static boolean allows(List<Dist> dists) {
        return dists.contains(dist);
    }

    private static void construct(Scanned s) {
        ModContainer container = ModList.get().getModContainerById(s.modId).orElse(null);
        // FML builds every mod that a found mods.toml declares, but this stub builds a @Mod class
        // only when its id is among the mods ModList reports; any other id is only logged and left
        // unbuilt.
        if (container == null) {
            LOGGER.info("Skipping @Mod class {}: mod {} is not loaded", s.className, s.modId);
            return;
        }
        Class<?> modClass = load(s.className);
        Constructor<?>[] constructors = modClass.getConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException("Mod class " + modClass.getName() + " must have exactly one public constructor");
        }
        Constructor<?> constructor = constructors[0];
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = container.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = dist;
            else throw new IllegalStateException("Mod class " + modClass.getName() + " asks for an unsupported constructor argument " + types[i].getName());
        }
        try {
            constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Mod " + s.modId + " failed to construct " + modClass.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    private static void subscribe(Scanned s) {
        String modId = s.modId == null || s.modId.isEmpty() ? s.fileModId : s.modId;
        ModContainer container = modId == null ? null : ModList.get().getModContainerById(modId).orElse(null);
        if (container == null) return;
        Class<?> owner = load(s.className);
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
            if (annotation == null) continue;
            if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + method + " of an @EventBusSubscriber must be static with one Event parameter");
            }
            // This stub picks the bus from the event type and ignores the annotation's bus
            // attribute. NeoForge for this game version instead uses the bus that attribute names,
            // which is the game bus by default.
            IEventBus bus = IModBusEvent.class.isAssignableFrom(method.getParameterTypes()[0])
                    ? container.getEventBus() : NeoForge.EVENT_BUS;
            addListener(bus, method, annotation);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> void addListener(IEventBus bus, Method method, SubscribeEvent annotation) {
        Class<T> type = (Class<T>) method.getParameterTypes()[0];
        method.setAccessible(true);
        bus.addListener(annotation.priority(), annotation.receiveCanceled(), type, event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error error) throw error;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Class<?> load(String className) {
        try {
            return Class.forName(className, true, ModLoader.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Scanned class " + className + " cannot be loaded", e);
        }
    }

    /**
     * Names of the classes carrying the annotation in the mods' classpath entries, as FML's scan
     * data hands them to the mods that look for plugins (Jade, JEI) and to the game test server.
     */
    public static List<String> annotatedClasses(Class<? extends Annotation> annotation) {
        String desc = Type.getDescriptor(annotation);
        List<String> out = new ArrayList<>();
        for (Path root : modRoots()) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        ClassReader reader = new ClassReader(in);
                        boolean[] hit = {false};
                        reader.accept(new ClassVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                                if (descriptor.equals(desc)) hit[0] = true;
                                return null;
                            }
                        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                        if (hit[0]) out.add(reader.getClassName().replace('/', '.'));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot scan " + root, e);
            }
        }
        return out;
    }

    /** The root of each classpath entry (folder or jar) that holds a mods.toml. */
    private static List<Path> modRoots() {
        List<Path> roots = new ArrayList<>();
        try {
            for (URL url : Collections.list(ModLoader.class.getClassLoader().getResources(MODS_TOML))) {
                Path toml = toPath(url.toURI());
                roots.add(toml.getParent().getParent());
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot look for " + MODS_TOML, e);
        }
        if (roots.isEmpty()) LOGGER.warn("No {} on the classpath: no mod is loaded", MODS_TOML);
        return roots;
    }

    private static Path toPath(URI uri) throws IOException {
        if ("jar".equals(uri.getScheme())) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(uri);
            }
            return fs.provider().getPath(uri);
        }
        return Path.of(uri);
    }

    /** Takes the display names of the [[mods]] entries; the first mod id owns subscribers naming none. */
    private static void readModsToml(Path toml) {
        fileModId = null;
        try (InputStream in = Files.newInputStream(toml)) {
            CommentedConfig config = TomlFormat.instance().createParser().parse(in);
            List<UnmodifiableConfig> mods = config.getOrElse("mods", List.of());
            for (UnmodifiableConfig mod : mods) {
                String id = mod.get("modId");
                if (id == null) continue;
                if (fileModId == null) fileModId = id;
                String name = mod.get("displayName");
                if (name != null) ModList.get().setDisplayName(id, name);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read " + toml, e);
        }
    }

    private static List<Scanned> scan(Path root) {
        List<Scanned> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                Scanned s = new Scanned();
                s.fileModId = fileModId;
                try (InputStream in = Files.newInputStream(file)) {
                    new ClassReader(in).accept(s, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
                if (s.annotated) found.add(s);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan " + root, e);
        }
        return found;
    }

    /** One class's @Mod or @EventBusSubscriber annotation as ASM reads it. */
    private static final class Scanned extends ClassVisitor {
        String className;
        String fileModId;
        boolean annotated;
        boolean isMod;
        String modId;
        List<Dist> dists = new ArrayList<>(List.of(Dist.CLIENT, Dist.DEDICATED_SERVER));

        Scanned() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            className = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (!MOD.equals(descriptor) && !SUBSCRIBER.equals(descriptor)) return null;
            annotated = true;
            isMod = MOD.equals(descriptor);
            String distKey = isMod ? "dist" : "value";
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String name, Object value) {
                    if (isMod ? "value".equals(name) : "modid".equals(name)) modId = (String) value;
                }

                @Override
                public AnnotationVisitor visitArray(String name) {
                    if (!distKey.equals(name)) return null;
                    dists.clear();
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String n, String descriptor, String value) {
                            dists.add(Dist.valueOf(value));
                        }
                    };
                }
            };
        }
    }
}
