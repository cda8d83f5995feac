// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.Input, as the mod uses it. Not the real class.
// The movement keys held and the impulses they give.
package net.minecraft.client.player;

public class Input {
    public float f_108566_, f_108567_;
    public boolean f_108568_, f_108569_, f_108570_, f_108571_, f_108572_, f_108573_;

    public void m_214106_(boolean slow, float slowFactor) {
        f_108567_ = f_108568_ == f_108569_ ? 0F : f_108568_ ? 1F : -1F;
        f_108566_ = f_108570_ == f_108571_ ? 0F : f_108570_ ? 1F : -1F;
        if (slow) { f_108566_ *= slowFactor; f_108567_ *= slowFactor; }
    }
    public boolean m_108577_() { return f_108567_ > 1.0E-5F; }
}
