// Stand-in for JEI (mezz.jei), not served by any registry: JEI's part: finds the @JeiPlugin classes, registers their GUI handlers, hands them the runtime, records the areas its overlay keeps clear and what the recipe browser is asked to show.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.List;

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
import net.neoforged.fml.ModLoader;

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
        for (String name : ModLoader.annotatedClasses(JeiPlugin.class)) {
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
}
