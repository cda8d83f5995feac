// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.MutableComponent, as the mod uses it. Not the real class.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

/**
 * Unlike the game's component, which keeps a contents object, this holds one of three forms
 * directly (a literal, a translation key with fallback and arguments, or a keybind name), next to
 * its style and siblings.
 */
public class MutableComponent implements Component {
    private final String literal, key, fallback, keybind;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;
    MutableComponent(String literal, String key, Object[] args, String fallbackOrKeybind) {
        this.literal = literal; this.key = key; this.args = args;
        this.fallback = key != null ? fallbackOrKeybind : null; this.keybind = key == null ? fallbackOrKeybind : null;
    }
    public Style m_7383_() { return style; }
    public List<Component> m_7360_() { return siblings; }
    /** Literal text as given; a translation key shows its text in the loaded language with its arguments in place (else its
     *  fallback, else the key); a keybind shows its name. */
    public String contentsText() { return literal != null ? literal : key != null ? translate() : keybind; }

    private static java.util.Map<String, String> language;
    /** The game's language, English: every assets/<ns>/lang/en_us.json of the mods on the class path, read once. */
    private static synchronized java.util.Map<String, String> language() {
        if (language == null) {
            java.util.Map<String, String> lines = new java.util.HashMap<>();
            net.minecraft.server.packs.resources.ResourceManager.list(net.minecraft.server.packs.PackType.CLIENT_RESOURCES, "lang", "/en_us.json").forEach((id, file) -> {
                try (java.io.Reader in = file.m_215508_()) {
                    com.google.gson.JsonParser.parseReader(in).getAsJsonObject().entrySet().forEach(e -> lines.put(e.getKey(), e.getValue().getAsString()));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
            language = lines;
        }
        return language;
    }
    private static final java.util.regex.Pattern ARGUMENT = java.util.regex.Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    /** The translation's format with "%s" taking the arguments in turn and "%n$s" the n-th; "%%" is a percent sign. */
    private String translate() {
        String format = language().getOrDefault(key, fallback != null ? fallback : key);
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = ARGUMENT.matcher(format);
        int last = 0, next = 0;
        while (m.find()) {
            out.append(format, last, m.start());
            last = m.end();
            if (m.group(2).equals("%")) { out.append('%'); continue; }
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            if (!m.group(2).equals("s") || index < 0 || index >= args.length) return format; // the game shows a bad format as it is
            // A component argument gives only its plain text here, so its own style is lost, while
            // the game keeps it as a styled part of the translation.
            out.append(args[index] instanceof Component c ? c.getString() : String.valueOf(args[index]));
        }
        return out.append(format, last, format.length()).toString();
    }
    public MutableComponent m_6879_() { return new MutableComponent(literal, key, args == null ? null : args.clone(), key != null ? fallback : keybind); }
    public MutableComponent m_6270_(Style s) { style = s; return this; }
    public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
    public MutableComponent m_130946_(String text) { return m_7220_(Component.m_237113_(text)); }
    public MutableComponent m_130938_(UnaryOperator<Style> f) { return m_6270_(f.apply(style)); }
    public MutableComponent m_130940_(ChatFormatting f) { return m_6270_(style.m_131140_(f)); }
    public MutableComponent m_130944_(ChatFormatting... fs) { return m_6270_(style.m_131152_(fs)); }
    void writeJson(com.google.gson.JsonObject o) {
        if (literal != null) o.addProperty("text", literal);
        else if (keybind != null) o.addProperty("keybind", keybind);
        else {
            o.addProperty("translate", key);
            if (fallback != null) o.addProperty("fallback", fallback);
            if (args.length > 0) {
                com.google.gson.JsonArray a = new com.google.gson.JsonArray();
                for (Object x : args) { if (x instanceof Component c) a.add(Component.Serializer.m_130716_(c)); else a.add(String.valueOf(x)); }
                o.add("with", a);
            }
        }
    }
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(m.literal, literal) && java.util.Objects.equals(m.key, key) && java.util.Arrays.equals(m.args, args)
            && java.util.Objects.equals(m.keybind, keybind) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return java.util.Objects.hash(literal, key, keybind, style, siblings); }
    /**
     * Gives the plain text, whereas the game's toString prints a debug form with the contents,
     * siblings and style.
     */
    @Override public String toString() { return getString(); }
}
