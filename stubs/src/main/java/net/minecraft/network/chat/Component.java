// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.Component, as the mod uses it: chat text (literal, translatable, keybind) with a style and siblings. Not the real class.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends com.mojang.brigadier.Message, FormattedText {
    Style m_7383_();
    List<Component> m_7360_();
    /** The text of this component's own contents, without siblings. */
    String contentsText();
    @Override default String getString() {
        StringBuilder b = new StringBuilder(contentsText());
        for (Component c : m_7360_()) b.append(c.getString());
        return b.toString();
    }
    /** Its own text in its style over the parent's, then each sibling's over that. */
    @Override default void visit(java.util.function.BiConsumer<Style, String> out, Style parent) {
        Style style = m_7383_().m_131146_(parent);
        out.accept(style, contentsText());
        for (Component c : m_7360_()) c.visit(out, style);
    }
    MutableComponent m_6879_();
    default MutableComponent m_6881_() { MutableComponent c = m_6879_(); c.m_6270_(m_7383_()); for (Component s : m_7360_()) c.m_7220_(s.m_6881_()); return c; }
    /**
     * All of the text here takes this component's style alone, so siblings' own styles are lost;
     * the game's version keeps each part's style.
     */
    default net.minecraft.util.FormattedCharSequence m_7532_() { return net.minecraft.util.FormattedCharSequence.m_13714_(getString(), m_7383_()); }
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, null, null); }
    static MutableComponent literal(String text) { return m_237113_(text); }
    static MutableComponent m_237119_() { return m_237113_(""); }
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0], null); }
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args, null); }
    static MutableComponent m_264568_(String key, String fallback) { return new MutableComponent(null, key, new Object[0], fallback); }
    static MutableComponent m_237117_(String keybind) { return new MutableComponent(null, null, null, keybind); }

    public static class Serializer {
        public static com.google.gson.JsonElement m_130716_(Component c) {
            com.google.gson.JsonObject o = new com.google.gson.JsonObject();
            if (c instanceof MutableComponent m) m.writeJson(o); else o.addProperty("text", c.contentsText());
            Style s = c.m_7383_();
            if (s.color != null) {
                String name = null;
                for (net.minecraft.ChatFormatting f : net.minecraft.ChatFormatting.values()) if (s.color.equals(f.m_126665_())) { name = f.m_126666_(); break; }
                o.addProperty("color", name != null ? name : String.format("#%06X", s.color));
            }
            if (s.bold != null) o.addProperty("bold", s.bold);
            if (s.italic != null) o.addProperty("italic", s.italic);
            if (s.underlined != null) o.addProperty("underlined", s.underlined);
            if (s.strikethrough != null) o.addProperty("strikethrough", s.strikethrough);
            if (s.obfuscated != null) o.addProperty("obfuscated", s.obfuscated);
            if (s.clickEvent != null) {
                com.google.gson.JsonObject e = new com.google.gson.JsonObject();
                e.addProperty("action", s.clickEvent.m_130622_().name().toLowerCase(java.util.Locale.ROOT)); e.addProperty("value", s.clickEvent.m_130623_());
                o.add("clickEvent", e);
            }
            if (!c.m_7360_().isEmpty()) { com.google.gson.JsonArray a = new com.google.gson.JsonArray(); for (Component x : c.m_7360_()) a.add(m_130716_(x)); o.add("extra", a); }
            return o;
        }
        public static String m_130703_(Component c) { return m_130716_(c).toString(); }
        public static MutableComponent m_130701_(String json) { return json == null ? null : fromJson(com.google.gson.JsonParser.parseString(json)); }
        static MutableComponent fromJson(com.google.gson.JsonElement e) {
            if (e.isJsonPrimitive()) return Component.m_237113_(e.getAsString());
            if (e.isJsonArray()) { MutableComponent c = null; for (com.google.gson.JsonElement x : e.getAsJsonArray()) { MutableComponent y = fromJson(x); if (c == null) c = y; else c.m_7220_(y); } return c == null ? Component.m_237119_() : c; }
            com.google.gson.JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("text")) c = Component.m_237113_(o.get("text").getAsString());
            else if (o.has("keybind")) c = Component.m_237117_(o.get("keybind").getAsString());
            else {
                java.util.List<Object> args = new java.util.ArrayList<>();
                if (o.has("with")) for (com.google.gson.JsonElement a : o.getAsJsonArray("with")) args.add(a.isJsonPrimitive() ? a.getAsString() : fromJson(a));
                String key = o.get("translate").getAsString();
                // With a fallback present this stub drops the "with" arguments; the game builds
                // the component from the key, the fallback and the arguments together.
                c = o.has("fallback") ? Component.m_264568_(key, o.get("fallback").getAsString()) : Component.m_237110_(key, args.toArray());
            }
            Style s = Style.f_131099_;
            if (o.has("color")) { String col = o.get("color").getAsString(); net.minecraft.ChatFormatting f = net.minecraft.ChatFormatting.m_126657_(col); s = s.m_131148_(f != null ? f.m_126665_() : Integer.parseInt(col.substring(1), 16)); }
            if (o.has("bold")) s = s.m_131136_(o.get("bold").getAsBoolean());
            if (o.has("italic")) s = s.m_131155_(o.get("italic").getAsBoolean());
            if (o.has("underlined")) s = s.m_131162_(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) s = s.m_178522_(o.get("strikethrough").getAsBoolean());
            if (o.has("clickEvent")) { com.google.gson.JsonObject ce = o.getAsJsonObject("clickEvent");
                s = s.m_131142_(new ClickEvent(ClickEvent.Action.valueOf(ce.get("action").getAsString().toUpperCase(java.util.Locale.ROOT)), ce.get("value").getAsString())); }
            c.m_6270_(s);
            if (o.has("extra")) for (com.google.gson.JsonElement x : o.getAsJsonArray("extra")) c.m_7220_(fromJson(x));
            return c;
        }
    }
}
