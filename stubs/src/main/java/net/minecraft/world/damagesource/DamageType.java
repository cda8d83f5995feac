// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageType, as the mod uses it. Not the real class.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
    public String f_268677_() { return msgId; }
    public float f_268536_() { return exhaustion; }
}
