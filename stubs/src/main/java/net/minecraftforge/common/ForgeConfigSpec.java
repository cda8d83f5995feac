// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.common.ForgeConfigSpec, as the mod uses it. Not the real class.
// Values are defined with defaults, comments, ranges and pushed paths; a registered spec (ModLoadingContext.registerConfig)
// takes its values from its NightConfig file (ModConfig.load), corrected to their defaults and ranges where wrong.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(values);
        for (ConfigValue<?> v : values) v.spec = this;
    }
    public boolean isLoaded() { return loaded; }
    /** Called when the spec is registered as a ModConfig. */
    public void setLoaded() { loaded = true; }
    public List<ConfigValue<?>> getValues() { return values; }
    /** correct: each value the config lacks or holds in a wrong form is set to its default (a number out of range to the
     *  nearest bound), each with its comment; the count of values corrected. */
    public int correct(com.electronwill.nightconfig.core.CommentedConfig config) {
        int corrected = 0;
        for (ConfigValue<?> v : values) {
            Object raw = config.get(v.path), fixed = v.correct(raw);
            if (fixed != raw) { config.set(v.path, fixed); corrected++; }
            String range = v instanceof IntValue i ? i.min + " ~ " + i.max : v instanceof LongValue l ? l.min + " ~ " + l.max : v instanceof DoubleValue d ? d.min + " ~ " + d.max : null;
            List<String> lines = new ArrayList<>();
            if (v.comment != null) lines.addAll(List.of(v.comment.split("\n")));
            if (range != null) lines.add("Range: " + range);
            if (!lines.isEmpty()) config.setComment(v.path, " " + String.join("\n ", lines));
        }
        return corrected;
    }
    /** setConfig: each value takes what the (corrected) config holds. */
    public void setConfig(com.electronwill.nightconfig.core.CommentedConfig config) { for (ConfigValue<?> v : values) v.load(v.correct(config.get(v.path))); }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) { this.comment = comment; return this; }
        public Builder comment(String... lines) { return comment(String.join("\n", lines)); }
        /**
         * Ignored here; Forge records the translation key on the next value defined.
         */
        public Builder translation(String key) { return this; }
        /**
         * Ignored here; in Forge the next value is flagged as needing a world restart.
         */
        public Builder worldRestart() { return this; }
        /**
         * Drops any pending comment, where Forge attaches it to the pushed section instead.
         */
        public Builder push(String name) { path.addAll(List.of(name.split("\\."))); comment = null; return this; }
        public Builder pop() { return pop(1); }
        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + path.size() + " exist");
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }
        private <V extends ConfigValue<?>> V add(V value) {
            value.comment = comment;
            comment = null;
            values.add(value);
            return value;
        }
        private List<String> pathOf(String name) {
            List<String> p = new ArrayList<>(path);
            p.addAll(List.of(name.split("\\.")));
            return List.copyOf(p);
        }
        public <T> ConfigValue<T> define(String name, T defaultValue) { return add(new ConfigValue<>(pathOf(name), defaultValue)); }
        public BooleanValue define(String name, boolean defaultValue) { return add(new BooleanValue(pathOf(name), defaultValue)); }
        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), defaultValue, min, max));
        }
        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(pathOf(name), defaultValue, min, max));
        }
        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), defaultValue, min, max));
        }
        public ForgeConfigSpec build() { return new ForgeConfigSpec(new ArrayList<>(values)); }
    }

    public static class ConfigValue<T> implements java.util.function.Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;
        String comment;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue) { this.path = path; this.defaultValue = defaultValue; this.value = defaultValue; }
        public List<String> getPath() { return path; }
        public T getDefault() { return defaultValue; }
        public String getComment() { return comment; }
        @Override
        public T get() {
            if (spec == null) throw new IllegalStateException("Cannot get config value before spec is built");
            if (!spec.isLoaded()) throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            return value;
        }
        /**
         * Sets only the value held in memory; Forge also writes it into the loaded config.
         */
        public void set(T newValue) { value = newValue; }
        /**
         * Does nothing here; Forge saves the loaded config to its file.
         */
        public void save() {}
        /** The raw config value if it is of this value's kind (and range), else what it is corrected to. */
        Object correct(Object raw) { return defaultValue.getClass().isInstance(raw) ? raw : defaultValue; }
        @SuppressWarnings("unchecked") void load(Object valid) { value = (T) valid; }
    }
    private static Object clamp(Object raw, Object fallback, double min, double max, boolean whole) {
        if (!(raw instanceof Number n) || whole && !(raw instanceof Integer || raw instanceof Long)) return fallback;
        return n.doubleValue() < min ? (Object) min : n.doubleValue() > max ? (Object) max : raw;
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) { super(path, defaultValue); }
    }
    public static class IntValue extends ConfigValue<Integer> {
        public final int min, max;
        IntValue(List<String> path, int defaultValue, int min, int max) { super(path, defaultValue); this.min = min; this.max = max; }
        @Override Object correct(Object raw) { Object c = clamp(raw, getDefault(), min, max, true); return c instanceof Double d ? Integer.valueOf(d.intValue()) : c; }
        @Override void load(Object valid) { set(((Number) valid).intValue()); }
    }
    public static class LongValue extends ConfigValue<Long> {
        public final long min, max;
        LongValue(List<String> path, long defaultValue, long min, long max) { super(path, defaultValue); this.min = min; this.max = max; }
        @Override Object correct(Object raw) { Object c = clamp(raw, getDefault(), min, max, true); return c instanceof Double d ? Long.valueOf(d.longValue()) : c; }
        @Override void load(Object valid) { set(((Number) valid).longValue()); }
    }
    public static class DoubleValue extends ConfigValue<Double> {
        public final double min, max;
        DoubleValue(List<String> path, double defaultValue, double min, double max) { super(path, defaultValue); this.min = min; this.max = max; }
        @Override Object correct(Object raw) { return clamp(raw, getDefault(), min, max, false); }
        @Override void load(Object valid) { set(((Number) valid).doubleValue()); }
    }
}
