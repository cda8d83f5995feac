// Stand-in for Minecraft 1.20.1: net.minecraft.util.GsonHelper, as the mod uses it. Not the real class.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import java.io.Reader;

public class GsonHelper {
    private static JsonElement get(JsonObject o, String key) {
        if (!o.has(key)) throw new JsonSyntaxException("Missing " + key + ", expected to find a member");
        return o.get(key);
    }
    public static int m_13927_(JsonObject o, String key) {
        JsonElement e = get(o, key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + key + " to be a Int, was " + e);
        return e.getAsInt();
    }
    public static float m_13820_(JsonObject o, String key, float def) {
        if (!o.has(key)) return def;
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new JsonSyntaxException("Expected " + key + " to be a Float, was " + e);
        return e.getAsFloat();
    }
    public static boolean m_13855_(JsonObject o, String key, boolean def) {
        if (!o.has(key)) return def;
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new JsonSyntaxException("Expected " + key + " to be a Boolean, was " + e);
        return e.getAsBoolean();
    }
    public static JsonObject m_13859_(Reader reader) {
        // Parses leniently, as JsonParser.parseReader does, where the game's GsonHelper.parse
        // reads strict JSON, so text the game rejects may pass here.
        JsonElement e = JsonParser.parseReader(reader);
        if (!e.isJsonObject()) throw new JsonParseException("Expected a JSON object");
        return e.getAsJsonObject();
    }
}
