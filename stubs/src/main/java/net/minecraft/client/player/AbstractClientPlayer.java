// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.AbstractClientPlayer, as the mod uses it. Not the real class.
// A player on the client side; its skin is the one set by the loader, else the default skin its UUID picks.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player
        implements net.threetag.palladium.entity.PalladiumPlayerExtension { // as ServerPlayer: Palladium's mixin adds it to Player in the game
    public final ClientLevel f_108545_;
    public ResourceLocation skinTexture, capeTexture;
    public String modelName;

    public AbstractClientPlayer(ClientLevel level, String name) {
        super(level, BlockPos.f_121853_, 0.0F, name);
        this.f_108545_ = level;
    }

    /** Better Combat's addition: plays a weapon swing's animation (drawing nothing here). */
    public void playAttackAnimation(String animation, boolean offHand, float length, float upswing) {}

    public ResourceLocation m_108560_() { return skinTexture != null ? skinTexture : DefaultPlayerSkin.m_118627_(m_20148_()); }
    public String m_108564_() { return modelName != null ? modelName : DefaultPlayerSkin.m_118629_(m_20148_()); }
    public boolean m_108555_() { return capeTexture != null; }
    public ResourceLocation m_108561_() { return capeTexture; }
}
