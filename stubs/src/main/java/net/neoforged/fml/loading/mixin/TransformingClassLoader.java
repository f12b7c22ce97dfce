// Stand-in for NeoForge's mod loader FML (net.neoforged.fml.loading.mixin), not served by any registry: the class loader that applies the mods' mixins as the game's classes load.
package net.neoforged.fml.loading.mixin;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Loads the game (everything on the classpath but the JDK, Mixin, ASM and this package) itself,
 * each class passed through the Mixin transformer, so a class that a mixin targets is changed
 * when it first loads. The mixin configs are those named under [[mixins]] in every
 * META-INF/neoforge.mods.toml.
 */
public final class TransformingClassLoader extends URLClassLoader {
    static TransformingClassLoader INSTANCE;
    private static final String[] SHARED = {"org.spongepowered.", "org.objectweb.asm.", "net.neoforged.fml.loading.mixin."};

    private IMixinTransformer transformer;

    private TransformingClassLoader(URL[] urls) {
        super("transforming", urls, ClassLoader.getPlatformClassLoader());
    }

    /**
     * Runs mainClass's main again inside a transforming class loader over the same classpath (that
     * of mainClass's loader when it is a URLClassLoader, as under Maven's exec:java, else
     * java.class.path). Returns false when mainClass is already inside one (the caller goes on),
     * true once the relaunched main has returned.
     */
    public static boolean relaunch(Class<?> mainClass, String[] args) throws Throwable {
        if (mainClass.getClassLoader() instanceof TransformingClassLoader) return false;
        List<URL> urls = new ArrayList<>();
        if (mainClass.getClassLoader() instanceof URLClassLoader parent) {
            urls.addAll(List.of(parent.getURLs()));
        } else {
            for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
                if (!entry.isEmpty()) urls.add(Path.of(entry).toUri().toURL());
            }
        }
        TransformingClassLoader loader = new TransformingClassLoader(urls.toArray(URL[]::new));
        INSTANCE = loader;
        MixinBootstrap.init();
        for (URL toml : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
            try (InputStream in = toml.openStream()) {
                List<UnmodifiableConfig> mixins = TomlFormat.instance().createParser().parse(in).getOrElse("mixins", List.of());
                for (UnmodifiableConfig mixin : mixins) Mixins.addConfiguration(mixin.get("config"));
            }
        }
        FMLMixinService.gotoDefaultPhase();
        loader.transformer = ((FMLMixinService) MixinService.getService()).createTransformer();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(mainClass.getName(), true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        return true;
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : SHARED) {
            if (name.startsWith(prefix)) return TransformingClassLoader.class.getClassLoader().loadClass(name);
        }
        return super.loadClass(name, resolve);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        URL url = findResource(name.replace('.', '/') + ".class");
        if (url == null) throw new ClassNotFoundException(name);
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClassBytes(name, name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
