/*
 * Holds one player's eye layout: offsets for the left and right eye, a compactEyes flag and a
 * rotation for each eye. The canonical constructor clamps and rounds every float, so instances
 * built directly, loaded from NBT or decoded from a buffer all hold sanitized values. save/load
 * and encode/decode carry the same seven fields, and load also accepts a single shared rotation
 * key.
 */
package com.galdetra;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public record EyePositionSettings(float leftX, float leftY, float rightX, float rightY,
                                  boolean compactEyes, float leftRotation, float rightRotation) {
    public static final EyePositionSettings DEFAULT = new EyePositionSettings(0F, 0F, 0F, 0F);

    public EyePositionSettings(float leftX, float leftY, float rightX, float rightY) {
        this(leftX, leftY, rightX, rightY, false);
    }

    public EyePositionSettings(float leftX, float leftY, float rightX, float rightY, boolean compactEyes) {
        this(leftX, leftY, rightX, rightY, compactEyes, 0F, 0F);
    }

    /**
     * One rotation value is applied to both eyes.
     */
    public EyePositionSettings(float leftX, float leftY, float rightX, float rightY,
                               boolean compactEyes, float rotation) {
        this(leftX, leftY, rightX, rightY, compactEyes, rotation, rotation);
    }

    /**
     * compactEyes passes through unchanged; only the floats are sanitized.
     */
    public EyePositionSettings {
        leftX = sanitize(leftX);
        leftY = sanitize(leftY);
        rightX = sanitize(rightX);
        rightY = sanitize(rightY);
        leftRotation = sanitizeRotation(leftRotation);
        rightRotation = sanitizeRotation(rightRotation);
    }

    private static float sanitizeRotation(float value) {
        // A non-finite value gives 0; otherwise the value is clamped to [-180, 180] and rounded to
        // a whole degree, so 200.7 becomes 180 and -45.6 becomes -46.
        return Float.isFinite(value) ? Math.round(Math.max(-180F, Math.min(180F, value))) : 0F;
    }

    private static float sanitize(float value) {
        if (!Float.isFinite(value)) return 0F;
        float clamped = Math.max(-3F, Math.min(3F, value));
        // Snaps to quarter steps within [-3, 3]. For 1.1, times 4 is 4.4, which rounds to 4,
        // giving 1.0. For 2.9, times 4 is 11.6, which rounds to 12, giving 3.0. -5 clamps to -3.
        return Math.round(clamped * 4F) / 4F;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("leftX", leftX);
        tag.m_128350_("leftY", leftY);
        tag.m_128350_("rightX", rightX);
        tag.m_128350_("rightY", rightY);
        tag.m_128379_("compactEyes", compactEyes);
        tag.m_128350_("leftRotation", leftRotation);
        tag.m_128350_("rightRotation", rightRotation);
        return tag;
    }

    public static EyePositionSettings load(CompoundTag tag) {
        return new EyePositionSettings(tag.m_128457_("leftX"),
                tag.m_128457_("leftY"),
                tag.m_128457_("rightX"),
                tag.m_128457_("rightY"),
                tag.m_128471_("compactEyes"),
                tag.m_128457_(tag.m_128441_("leftRotation") ? "leftRotation" : "rotation"),
                tag.m_128457_(tag.m_128441_("rightRotation") ? "rightRotation" : "rotation"));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeFloat(leftX);
        buffer.writeFloat(leftY);
        buffer.writeFloat(rightX);
        buffer.writeFloat(rightY);
        buffer.writeBoolean(compactEyes);
        buffer.writeFloat(leftRotation);
        buffer.writeFloat(rightRotation);
    }

    public static EyePositionSettings decode(FriendlyByteBuf buffer) {
        // Java evaluates the arguments left to right, which matches the field order that encode
        // writes.
        return new EyePositionSettings(buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readFloat(), buffer.readBoolean(),
                buffer.readFloat(), buffer.readFloat());
    }
}
