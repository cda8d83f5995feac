/*
 * Defines an Otsutsuki boss with a green boss bar, whose tacticalMoves method turns a distance and
 * the previously used move into a list of candidate jutsu names. Low-health and long-range rules
 * add fixed picks first. Then every EYE_MOVES entry is tested against its range rule in a rotating
 * order, so the list order shifts with each move used.
 */
package com.galdetra;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class HajimeEntity extends OtsutsukiBossEntity {

    static final List<String> EYE_MOVES = List.of(
            "soul_evocation",
            "worldshaping_launch",
            "outer_path_chains",
            "soul_evocation_hands",
            "perfect_cube",
            "black_receivers",
            "body_enchantment_thorns",
            "soul_evocation_familiar",
            "sculk_resonance",
            "ender_gates",
            "body_enchantment",
            "undying_seal");

    public HajimeEntity(EntityType<? extends HajimeEntity> type, Level level) {
        super(type, level, BossEvent.BossBarColor.GREEN);
    }

    /**
     * lastMove must be non-null, since equals and isEmpty are called on it. The result can hold a
     * name twice: at distance 2 with an empty lastMove, soul_evocation_hands is added by the rule
     * below and again by the loop.
     */
    List<String> tacticalMoves(double distance, String lastMove) {
        List<String> choices = new ArrayList<>();
        if (m_21223_() <= m_21233_() * 0.5F) {
            choices.add("undying_seal");
            if (lastMove.equals("ender_gates") && distance <= 4) choices.add("soul_evocation_hands");
            if ((lastMove.equals("undying_seal") || lastMove.equals("outer_path_chains"))
                    && distance <= GreenRinneganBalance.SPIRIT.soulRange.get()) {
                choices.add("soul_evocation");
            }
        }
        if (distance > 20) choices.add("ender_gates");
        if (distance <= 3 && lastMove.isEmpty()) choices.add("soul_evocation_hands");

        // Walk the eye jutsu in a fixed order, starting after the last move used.
        int start = EYE_MOVES.indexOf(lastMove) + 1;
        for (int offset = 0; offset < EYE_MOVES.size(); offset++) {
            String candidate = EYE_MOVES.get((start + offset) % EYE_MOVES.size());
            boolean inRange = switch (candidate) {
                case "soul_evocation" -> distance <= GreenRinneganBalance.SPIRIT.soulRange.get();
                case "soul_evocation_hands" -> distance <= 4;
                case "soul_evocation_familiar" -> distance <= GreenRinneganBalance.SPIRIT.familiarPursuitRadius.get();
                // The loop never adds these two, so they appear only through the health and
                // distance rules above.
                case "ender_gates", "undying_seal" -> false;
                case "perfect_cube" -> distance < 11.5;
                case "body_enchantment_thorns" -> distance <= 6;
                case "outer_path_chains" -> distance <= CanonExpansionJutsu.OUTER_PATH_CHAINS.range;
                case "black_receivers" -> distance <= CanonExpansionJutsu.BLACK_RECEIVERS.range;
                default -> true;
            };
            if (inRange) choices.add(candidate);
        }
        return choices;
    }
}
