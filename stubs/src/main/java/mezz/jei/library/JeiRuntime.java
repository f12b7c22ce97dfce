// Stand-in for JEI (mezz.jei), not served by any registry: JEI's part: finds the @JeiPlugin classes, registers their GUI handlers, hands them the runtime, records the areas its overlay keeps clear and what the recipe browser is asked to show.
package mezz.jei.library;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class JeiRuntime implements IJeiRuntime, IJeiHelpers, IFocusFactory, IRecipesGui, IGuiHandlerRegistration {

    private record Focus<V>(RecipeIngredientRole role, IIngredientType<V> type, V ingredient) implements IFocus<V> {
        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        @Override
        public IIngredientType<V> getType() {
            return type;
        }

        @Override
        public V getIngredient() {
            return ingredient;
        }
    }

    private record Handler(Class<?> guiClass, IGuiContainerHandler<?> handler) {}

    private static JeiRuntime running;

    private final List<IModPlugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();
    /** Every focus the recipe browser was asked to show, oldest first. */
    private final List<IFocus<?>> shown = new ArrayList<>();
    /** The areas the ingredient overlay kept clear on the container screen drawn last. */
    private List<Rect2i> keptClear = List.of();

    private JeiRuntime() {
    }

    /** JEI starting (the player joined a world): plugins found, handlers registered, runtime handed out. */
    public static synchronized JeiRuntime start() {
        if (running != null) return running;
        JeiRuntime runtime = new JeiRuntime();
        for (String name : annotated()) {
            try {
                Class<?> type = Class.forName(name, true, JeiRuntime.class.getClassLoader());
                runtime.plugins.add((IModPlugin) type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("JEI: cannot load plugin " + name, e);
            }
        }
        for (IModPlugin plugin : runtime.plugins) plugin.registerGuiHandlers(runtime);
        running = runtime;
        for (IModPlugin plugin : runtime.plugins) plugin.onRuntimeAvailable(runtime);
        return runtime;
    }

    /** JEI stopping (the player left the world). */
    public static synchronized void stop() {
        if (running == null) return;
        for (IModPlugin plugin : running.plugins) plugin.onRuntimeUnavailable();
        running = null;
    }

    public List<IModPlugin> plugins() {
        return plugins;
    }

    public List<IFocus<?>> shown() {
        return shown;
    }

    public List<Rect2i> keptClear() {
        return keptClear;
    }

    /** JEI's overlay drawn beside a container screen while JEI runs: it keeps clear of the handlers' extra areas. */
    public static synchronized void drawOverlay(AbstractContainerScreen<?> screen) {
        if (running != null) running.keptClear = running.extraAreas(screen);
    }

    /** The extra areas the handlers registered for this screen's class report, as JEI keeps its overlay clear of them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Rect2i> extraAreas(AbstractContainerScreen<?> screen) {
        List<Rect2i> out = new ArrayList<>();
        for (Handler h : handlers) {
            if (h.guiClass().isInstance(screen)) out.addAll(((IGuiContainerHandler) h.handler()).getGuiExtraAreas(screen));
        }
        return out;
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass, IGuiContainerHandler<T> guiHandler) {
        handlers.add(new Handler(guiClass, guiHandler));
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        return new Focus<>(role, ingredientType, ingredient);
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        shown.add(focus);
    }

    /** Names of the @JeiPlugin classes in the mods' classpath entries (those holding META-INF/neoforge.mods.toml). */
    private static List<String> annotated() {
        String desc = Type.getDescriptor(JeiPlugin.class);
        List<String> out = new ArrayList<>();
        try {
            for (URL toml : Collections.list(JeiRuntime.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                URI uri = toml.toURI();
                if (uri.getScheme().equals("jar")) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        scan(fs.getPath("/"), desc, out);
                    }
                } else {
                    scan(Path.of(uri).getParent().getParent(), desc, out);
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("JEI: cannot scan the mods for plugins", e);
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
