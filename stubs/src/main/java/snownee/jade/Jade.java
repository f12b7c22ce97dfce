// Stand-in for Jade (snownee.jade), not served by any registry: loads the @WailaPlugin classes and builds an entity's tooltip.
package snownee.jade;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.ModList;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import snownee.jade.api.EntityAccessor;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.impl.EntityAccessorImpl;
import snownee.jade.impl.Tooltip;
import snownee.jade.impl.WailaClientRegistration;
import snownee.jade.impl.WailaCommonRegistration;

/**
 * Jade's part: find the classes annotated @WailaPlugin in the mods (the classpath entries holding
 * META-INF/neoforge.mods.toml), construct each whose mod is loaded, call register and
 * registerClient; then, for a looked-at entity, run the server data providers and hand their data
 * to the tooltip providers.
 */
public final class Jade {

    private static final IPluginConfig CONFIG = new IPluginConfig() {};
    private static List<IWailaPlugin> plugins;

    private Jade() {
    }

    /** Loads and registers the plugins once; later calls return the same list. */
    public static synchronized List<IWailaPlugin> loadPlugins() {
        if (plugins != null) return plugins;
        List<IWailaPlugin> found = new ArrayList<>();
        for (String name : annotated(WailaPlugin.class)) {
            try {
                Class<?> type = Class.forName(name, true, Jade.class.getClassLoader());
                String modId = type.getAnnotation(WailaPlugin.class).value();
                if (!modId.isEmpty() && !ModList.get().isLoaded(modId)) continue;
                found.add((IWailaPlugin) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Jade: cannot load plugin " + name, e);
            }
        }
        for (IWailaPlugin plugin : found) plugin.register(WailaCommonRegistration.instance());
        for (IWailaPlugin plugin : found) plugin.registerClient(WailaClientRegistration.instance());
        plugins = List.copyOf(found);
        return plugins;
    }

    /** The server data the registered providers write for the entity, as the server sends it. */
    public static CompoundTag serverData(Player player, Entity entity) {
        loadPlugins();
        CompoundTag data = new CompoundTag();
        EntityAccessor accessor = new EntityAccessorImpl(player, entity, new CompoundTag());
        for (IServerDataProvider<EntityAccessor> provider : WailaCommonRegistration.instance().entityDataProviders(entity)) {
            provider.appendServerData(data, accessor);
        }
        return data;
    }

    /** The tooltip lines for the entity, the server data included. */
    public static Tooltip tooltip(Player player, Entity entity) {
        CompoundTag data = serverData(player, entity).copy();
        EntityAccessor accessor = new EntityAccessorImpl(player, entity, data);
        Tooltip tooltip = new Tooltip();
        for (IEntityComponentProvider provider : WailaClientRegistration.instance().entityProviders(entity)) {
            provider.appendTooltip(tooltip, accessor, CONFIG);
        }
        return tooltip;
    }

    /** Names of the classes carrying the annotation, in the mods' classpath entries. */
    static List<String> annotated(Class<? extends Annotation> annotation) {
        String desc = Type.getDescriptor(annotation);
        List<String> out = new ArrayList<>();
        try {
            Enumeration<URL> tomls = Jade.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            for (URL toml : Collections.list(tomls)) {
                URI uri = toml.toURI();
                if (uri.getScheme().equals("jar")) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, java.util.Map.of())) {
                        scan(fs.getPath("/"), desc, out);
                    }
                } else {
                    scan(Path.of(uri).getParent().getParent(), desc, out);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Jade: cannot scan the mods for plugins", e);
        }
        return out;
    }

    private static void scan(Path root, String desc, List<String> out) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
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
        }
    }
}
