// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge.common), not served by any registry: a config's values, defaults, ranges and comments, kept as TOML through NightConfig.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.neoforged.fml.config.IConfigSpec;

/**
 * Built once by a Builder: every value has a path, a default, a check and a comment. The loader
 * reads the file, corrects it against the spec and hands it over (acceptConfig); from then on the
 * values read from and write to that loaded config, and save() writes the file.
 */
public class ModConfigSpec implements IConfigSpec {
    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    private final Map<List<String>, String> levelComments;
    @Nullable
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values, Map<List<String>, String> levelComments) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    /** The ValueSpec of every value, by path (sections are nested configs). */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** The ConfigValue of every value, by path (sections are nested configs). */
    public UnmodifiableConfig getValues() {
        return values;
    }

    /** Writes the loaded values to the file. */
    public void save() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot save config value before config is loaded.");
        loadedConfig.save();
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig config) {
        this.loadedConfig = config;
    }

    @Override
    public void correct(CommentedConfig config) {
        CommentedConfig out = config.createSubConfig();
        correct(spec, config, out, new ArrayList<>());
        config.clear();
        config.clearComments();
        config.putAll(out);
        config.putAllComments(out);
    }

    /** Rebuilds one level in the spec's order: known values kept (converted or clamped), the rest defaulted. */
    private void correct(UnmodifiableConfig specLevel, @Nullable UnmodifiableConfig in, CommentedConfig out, List<String> parent) {
        for (Map.Entry<String, Object> entry : specLevel.valueMap().entrySet()) {
            List<String> key = List.of(entry.getKey());
            List<String> path = new ArrayList<>(parent);
            path.add(entry.getKey());
            Object raw = in == null ? null : in.valueMap().get(entry.getKey());
            if (entry.getValue() instanceof UnmodifiableConfig subSpec) {
                CommentedConfig sub = out.createSubConfig();
                correct(subSpec, raw instanceof UnmodifiableConfig c ? c : null, sub, path);
                out.set(key, sub);
                String comment = levelComments.get(path);
                if (comment != null) out.setComment(key, comment);
            } else {
                ValueSpec valueSpec = (ValueSpec) entry.getValue();
                out.set(key, valueSpec.correct(raw));
                if (valueSpec.getComment() != null) out.setComment(key, valueSpec.getComment());
            }
        }
    }

    private CommentedConfig loaded() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot get config value before config is loaded.");
        return loadedConfig.config();
    }

    /**
     * This stub's Builder has no translation, worldRestart or gameRestart settings, which
     * NeoForge's Builder offers for each value.
     */
    public static class Builder {
        static {
            // Entries keep their definition order in the spec, the values and the file.
            Config.setInsertionOrderPreserved(true);
        }

        private final Config spec = Config.inMemoryUniversal();
        private final Config values = Config.inMemoryUniversal();
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> allValues = new ArrayList<>();
        private String[] comment = new String[0];

        /** The comment of the next value or section; several strings are several lines. */
        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        /** Opens a section (dots separate nested sections); the pending comment becomes its comment. */
        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (comment.length > 0) {
                levelComments.put(List.copyOf(currentPath), String.join("\n", comment));
                comment = new String[0];
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            for (int i = 0; i < count; i++) currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new ValueSpec(Boolean.class, () -> defaultValue, raw -> raw instanceof Boolean ? raw : null,
                    o -> o instanceof Boolean, null, takeComment()), BooleanValue::new, () -> defaultValue);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> clazz = defaultValue.getClass();
            return add(path, new ValueSpec(clazz, () -> defaultValue, raw -> clazz.isInstance(raw) ? raw : null,
                    clazz::isInstance, null, takeComment()), ConfigValue::new, () -> defaultValue);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(path, new ValueSpec(Integer.class, () -> defaultValue,
                    raw -> raw instanceof Number n ? (Object) Math.max(min, Math.min(max, n.intValue())) : null,
                    range, range, takeComment("Range: " + range)), IntValue::new, () -> defaultValue);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(path, new ValueSpec(Double.class, () -> defaultValue,
                    raw -> raw instanceof Number n ? (Object) Math.max(min, Math.min(max, n.doubleValue())) : null,
                    range, range, takeComment("Range: " + range)), DoubleValue::new, () -> defaultValue);
        }

        /** A list whose invalid elements are dropped; an empty list is kept. */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The newElementSupplier argument is ignored in this stub; in NeoForge it supplies the
            // element that the configuration screen adds to the list.
            return list(path, defaultValue, elementValidator, true);
        }

        private <T> ConfigValue<List<? extends T>> list(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator, boolean allowEmpty) {
            Function<Object, Object> corrector = raw -> {
                if (!(raw instanceof List<?> list)) return null;
                List<Object> kept = new ArrayList<>();
                for (Object element : list) if (elementValidator.test(element)) kept.add(element);
                return kept.isEmpty() && !allowEmpty ? null : kept;
            };
            Predicate<Object> validator = raw -> raw instanceof List<?> list
                    && (allowEmpty || !list.isEmpty()) && list.stream().allMatch(elementValidator);
            return add(path, new ValueSpec(List.class, () -> defaultValue, corrector, validator, null, takeComment()),
                    ConfigValue::new, () -> defaultValue);
        }

        /** Kept in the file as the constant's name, matched without regard to case. */
        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            String allowed = String.join(", ", Arrays.stream(clazz.getEnumConstants()).map(Enum::name).toList());
            return add(path, new ValueSpec(clazz, defaultValue::name,
                    raw -> {
                        V value = EnumValue.parse(clazz, raw);
                        return value == null ? null : value.name();
                    },
                    raw -> EnumValue.parse(clazz, raw) != null, null, takeComment("Allowed Values: " + allowed)),
                    (p, d) -> new EnumValue<>(p, d, clazz), () -> defaultValue);
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(spec, values, levelComments);
            for (ConfigValue<?> value : allValues) value.spec = built;
            return built;
        }

        private <T, V extends ConfigValue<T>> V add(String path, ValueSpec valueSpec,
                java.util.function.BiFunction<List<String>, Supplier<T>, V> factory, Supplier<T> defaultSupplier) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            if (spec.contains(full)) throw new IllegalArgumentException("Config value " + full + " is defined twice");
            V value = factory.apply(List.copyOf(full), defaultSupplier);
            spec.set(full, valueSpec);
            values.set(full, value);
            allValues.add(value);
            return value;
        }

        /** The pending comment plus any extra lines; the pending comment is used up. */
        @Nullable
        private String takeComment(String... extra) {
            List<String> lines = new ArrayList<>(Arrays.asList(comment));
            lines.addAll(Arrays.asList(extra));
            comment = new String[0];
            return lines.isEmpty() ? null : String.join("\n", lines);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** What a value may hold: its class, default, check, optional range and the comment written above it. */
    public static class ValueSpec {
        private final Class<?> clazz;
        private final Supplier<?> defaultSupplier;
        private final Function<Object, Object> corrector;
        private final Predicate<Object> validator;
        @Nullable
        private final Range<?> range;
        @Nullable
        private final String comment;

        ValueSpec(Class<?> clazz, Supplier<?> defaultSupplier, Function<Object, Object> corrector,
                Predicate<Object> validator, @Nullable Range<?> range, @Nullable String comment) {
            this.clazz = clazz;
            this.defaultSupplier = defaultSupplier;
            this.corrector = corrector;
            this.validator = validator;
            this.range = range;
            this.comment = comment;
        }

        @Nullable
        public String getComment() {
            return comment;
        }

        @Nullable
        public Range<?> getRange() {
            return range;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        public Object getDefault() {
            return defaultSupplier.get();
        }

        public boolean test(Object value) {
            return validator.test(value);
        }

        /** The value as it is kept in the file: the read one when usable, else the default. */
        Object correct(@Nullable Object raw) {
            Object corrected = raw == null ? null : corrector.apply(raw);
            return corrected != null ? corrected : getDefault();
        }
    }

    /** Inclusive bounds of a number. */
    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public Class<? extends V> getClazz() {
            return clazz;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        @Override
        public boolean test(Object value) {
            if (!clazz.isInstance(value)) return false;
            V v = clazz.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        @Override
        public String toString() {
            // Both bounds are always printed in this stub, unlike NeoForge, which shortens an open
            // side, writing for example "> 0" for an integer range whose max is Integer.MAX_VALUE.
            return min + " ~ " + max;
        }
    }

    /** One value of the spec; it reads the loaded config, so get() throws before the file is loaded. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        ModConfigSpec spec;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            return getRaw(spec().loaded().get(path));
        }

        /** The value as kept in the config turned into T; the default when absent. */
        @SuppressWarnings("unchecked")
        protected T getRaw(@Nullable Object raw) {
            return raw == null ? defaultSupplier.get() : (T) raw;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public ValueSpec getSpec() {
            return spec().getSpec().get(path);
        }

        /** Changes the loaded value; save() writes it to the file. */
        public void set(T value) {
            spec().loaded().set(path, toRaw(value));
        }

        protected Object toRaw(T value) {
            return value;
        }

        public void save() {
            spec().save();
        }

        private ModConfigSpec spec() {
            if (spec == null) throw new IllegalStateException("Cannot use config value " + path + " before its spec is built.");
            return spec;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Integer getRaw(@Nullable Object raw) {
            return raw instanceof Number n ? n.intValue() : getDefault();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Double getRaw(@Nullable Object raw) {
            return raw instanceof Number n ? n.doubleValue() : getDefault();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, Supplier<T> defaultSupplier, Class<T> clazz) {
            super(path, defaultSupplier);
            this.clazz = clazz;
        }

        @Override
        protected T getRaw(@Nullable Object raw) {
            T value = parse(clazz, raw);
            return value == null ? getDefault() : value;
        }

        @Override
        protected Object toRaw(T value) {
            return value.name();
        }

        @Nullable
        static <E extends Enum<E>> E parse(Class<E> clazz, @Nullable Object raw) {
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            if (raw instanceof String name) {
                for (E constant : clazz.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(name)) return constant;
                }
            }
            return null;
        }
    }
}
