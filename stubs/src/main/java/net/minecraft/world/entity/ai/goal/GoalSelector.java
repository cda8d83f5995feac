// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.GoalSelector, as the mod uses it. Not the real class.
// Each tick: stops running goals that may not continue, starts usable goals whose flags are free (or held by
// a lower-priority interruptable goal), then ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);
    public GoalSelector() {}
    /**
     * The profiler supplier is dropped; Minecraft's selector records its tick phases with it.
     */
    public GoalSelector(java.util.function.Supplier<?> profiler) {}
    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void addGoal(int priority, Goal goal) { m_25352_(priority, goal); }
    public void m_25363_(Goal goal) { m_262460_(g -> g == goal); }
    public void m_262460_(Predicate<Goal> filter) {
        for (Iterator<WrappedGoal> it = availableGoals.iterator(); it.hasNext(); ) {
            WrappedGoal w = it.next();
            if (!filter.test(w.m_26015_())) continue;
            if (w.m_7620_()) w.m_8041_();
            lockedFlags.values().remove(w);
            it.remove();
        }
    }
    public Set<WrappedGoal> m_148105_() { return availableGoals; }
    public Stream<WrappedGoal> m_25386_() { return availableGoals.stream().filter(WrappedGoal::m_7620_); }
    public void m_25355_(Goal.Flag flag) { disabledFlags.add(flag); }
    public void m_25374_(Goal.Flag flag) { disabledFlags.remove(flag); }
    public void m_25360_(Goal.Flag flag, boolean enabled) { if (enabled) m_25374_(flag); else m_25355_(flag); }
    public void m_25373_() {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() && (!Collections.disjoint(w.m_7684_(), disabledFlags) || !w.m_8045_())) {
                w.m_8041_();
                lockedFlags.values().removeIf(x -> x == w);
            }
        }
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.m_7620_() || !Collections.disjoint(w.m_7684_(), disabledFlags)) continue;
            boolean free = true;
            for (Goal.Flag f : w.m_7684_()) { WrappedGoal holder = lockedFlags.get(f); if (holder != null && !holder.m_26002_(w)) { free = false; break; } }
            if (!free || !w.m_8036_()) continue;
            for (Goal.Flag f : w.m_7684_()) { WrappedGoal holder = lockedFlags.get(f); if (holder != null) holder.m_8041_(); lockedFlags.put(f, w); }
            w.m_8056_();
        }
        // Every running goal is ticked here; Minecraft's selector can also tick only those whose
        // m_183429_ is true, which mobs do on alternate ticks.
        for (WrappedGoal w : new ArrayList<>(availableGoals)) if (w.m_7620_()) w.m_8037_();
    }
}
