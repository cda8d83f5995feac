// Stand-in for Minecraft 1.20.1: net.minecraft.world.BossEvent, as the mod uses it. Not the real class: a boss bar's state.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private final UUID id;
    protected Component f_18840_; // name
    protected float f_146638_ = 1.0F; // progress
    protected BossBarColor f_18842_; // color
    protected BossBarOverlay f_18843_; // overlay
    protected boolean f_18844_; // darkenScreen

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) { this.id = id; this.f_18840_ = name; this.f_18842_ = color; this.f_18843_ = overlay; }

    public UUID m_18860_() { return id; } // getId
    public Component m_18861_() { return f_18840_; } // getName
    public void m_6456_(Component name) { f_18840_ = name; } // setName
    public float m_142717_() { return f_146638_; } // getProgress
    public void m_142711_(float p) { f_146638_ = p; } // setProgress
    public BossBarColor m_18862_() { return f_18842_; } // getColor
    public void m_6451_(BossBarColor c) { f_18842_ = c; } // setColor
    public BossBarOverlay m_18863_() { return f_18843_; } // getOverlay
    public void m_5648_(BossBarOverlay o) { f_18843_ = o; } // setOverlay
    public boolean m_18864_() { return f_18844_; } // shouldDarkenScreen
    public BossEvent m_7003_(boolean b) { f_18844_ = b; return this; } // setDarkenScreen

    public enum BossBarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
    public enum BossBarOverlay { PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20 }
}
