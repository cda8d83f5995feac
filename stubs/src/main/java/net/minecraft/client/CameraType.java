// Stand-in for Minecraft 1.20.1: net.minecraft.client.CameraType, as the mod uses it. Not the real class.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON, THIRD_PERSON_BACK, THIRD_PERSON_FRONT;
    public boolean m_90612_() { return this == FIRST_PERSON; }
    public boolean m_90613_() { return this == THIRD_PERSON_FRONT; }
}
