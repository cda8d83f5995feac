// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.control.MoveControl, as the mod uses it. Not the real class.
// Steers the mob towards the wanted position: it turns it there and sets its speed (its forward input); a flying one's motion is set.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
    protected final Mob f_24974_; // mob
    protected double f_24975_, f_24976_, f_24977_, f_24978_; // wantedX, wantedY, wantedZ, speedModifier
    protected Operation f_24981_ = Operation.WAIT;
    public MoveControl(Mob mob) { this.f_24974_ = mob; }
    public boolean m_24995_() { return f_24981_ == Operation.MOVE_TO; }
    public double m_24999_() { return f_24978_; }
    public double m_25000_() { return f_24975_; }
    public double m_25001_() { return f_24976_; }
    public double m_25002_() { return f_24977_; }
    public void m_6849_(double x, double y, double z, double speed) { f_24975_ = x; f_24976_ = y; f_24977_ = z; f_24978_ = speed; if (f_24981_ != Operation.JUMPING) f_24981_ = Operation.MOVE_TO; }
    public void m_8126_() {
        if (f_24981_ != Operation.MOVE_TO) { f_24974_.m_7910_(0.0F); return; }
        f_24981_ = Operation.WAIT;
        double dx = f_24975_ - f_24974_.m_20185_(), dy = f_24976_ - f_24974_.m_20186_(), dz = f_24977_ - f_24974_.m_20189_();
        double d2 = dx * dx + dz * dz;
        if (d2 + dy * dy < 2.5E-7) { f_24974_.m_7910_(0.0F); return; }
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        f_24974_.m_146922_(yaw); f_24974_.m_5618_(yaw);
        float speed = (float) (f_24978_ * f_24974_.m_21133_(Attributes.f_22279_));
        f_24974_.m_7910_(speed);
        double len = Math.sqrt(d2);
        if (flying() && len > 1.0E-4) {
            double step = Math.min(len, speed);
            f_24974_.m_20334_(dx / len * step, Math.max(-step, Math.min(step, dy)), dz / len * step);
        }
    }
    protected boolean flying() { return false; }
}
