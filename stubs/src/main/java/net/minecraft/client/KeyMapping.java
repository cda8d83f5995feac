// Stand-in for Minecraft 1.20.1: net.minecraft.client.KeyMapping, as the mod uses it. Not the real class.
// Keeps its key, whether it is held and how many presses are waiting; click/set by key reach every mapping bound to it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    private final String name, category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int key, String category) { this(name, InputConstants.Type.KEYSYM, key, category); }
    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.category = category;
        this.key = this.defaultKey = type.m_84895_(key);
        ALL.put(name, this);
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> out = new ArrayList<>();
        for (KeyMapping m : ALL.values()) if (m.key.equals(key)) out.add(m);
        return out;
    }
    public static void m_90835_(InputConstants.Key key) { for (KeyMapping m : boundTo(key)) m.clickCount++; }
    public static void m_90837_(InputConstants.Key key, boolean down) { for (KeyMapping m : boundTo(key)) m.m_7249_(down); }
    public static void m_90854_() { for (KeyMapping m : ALL.values()) { m.isDown = false; m.clickCount = 0; } }

    public boolean m_90857_() { return isDown; }
    public void m_7249_(boolean down) { isDown = down; }
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public String m_90860_() { return name; }
    public String m_90858_() { return category; }
    public InputConstants.Key m_90861_() { return defaultKey; }
    public InputConstants.Key getKey() { return key; }
    public void m_90848_(InputConstants.Key key) { this.key = key; }
    public boolean m_90862_() { return key.equals(InputConstants.f_84822_); }
    public boolean m_90832_(int keysym, int scancode) {
        return keysym == -1 ? key.m_84868_() == InputConstants.Type.SCANCODE && key.m_84873_() == scancode
                : key.m_84868_() == InputConstants.Type.KEYSYM && key.m_84873_() == keysym;
    }
    public boolean m_90830_(int button) { return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button; }
    /**
     * Labels here are plain text such as "Button 1" or "Key 300"; Minecraft gives translated key
     * names, such as "Left Button" for mouse button 0.
     */
    public Component m_90863_() {
        int value = key.m_84873_();
        String label = key.m_84868_() == InputConstants.Type.MOUSE ? "Button " + (value + 1)
                : value >= 32 && value <= 96 ? String.valueOf((char) value) : m_90862_() ? "Not Bound" : "Key " + value;
        return Component.m_237113_(label);
    }
    /**
     * This stub sorts categories and names as raw strings; Minecraft orders categories by its
     * fixed category order and names by their translations.
     */
    @Override public int compareTo(KeyMapping other) {
        int c = category.compareTo(other.category);
        return c != 0 ? c : name.compareTo(other.name);
    }
}
