// Stand-in for Minecraft 1.20.1: com.mojang.blaze3d.platform.InputConstants, as the mod uses it. Not the real class.
package com.mojang.blaze3d.platform;

import java.util.Objects;

public class InputConstants {
    public static final Key f_84822_ = Type.KEYSYM.m_84895_(-1);

    public static Key m_84827_(int key, int scancode) { return key == -1 ? Type.SCANCODE.m_84895_(scancode) : Type.KEYSYM.m_84895_(key); }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        /**
         * Makes a new Key on each call, where the real Type returns one cached Key per value.
         */
        public Key m_84895_(int value) { return new Key(this, value); }
    }

    public static final class Key {
        private final Type type;
        private final int value;
        Key(Type type, int value) { this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        @Override public boolean equals(Object o) { return o instanceof Key k && k.type == type && k.value == value; }
        @Override public int hashCode() { return Objects.hash(type, value); }
        @Override public String toString() { return type + ":" + value; }
    }
}
