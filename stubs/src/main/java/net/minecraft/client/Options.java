// Stand-in for Minecraft 1.20.1: net.minecraft.client.Options, as the mod uses it. Not the real class.
package net.minecraft.client;

/**
 * Nothing is read from options.txt in this stub, unlike Minecraft's Options, which loads saved
 * settings when built; each field keeps its default.
 */
public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 0, "key.categories.gameplay"); // keyAttack
    public final KeyMapping f_92095_ = new KeyMapping("key.use", com.mojang.blaze3d.platform.InputConstants.Type.MOUSE, 1, "key.categories.gameplay"); // keyUse
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", 69, "key.categories.inventory"); // keyInventory
    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
    private final OptionInstance<Double> textBackgroundOpacity = new OptionInstance<>(0.5D);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<ParticleStatus> m_231929_() { return particles; }
    public boolean backgroundForChatOnly = true;
    public float m_92141_(float fallback) { return backgroundForChatOnly ? fallback : textBackgroundOpacity.m_231551_().floatValue(); }
    public CameraType m_92176_() { return cameraType; }
    public void m_92157_(CameraType type) { cameraType = type; }
}
