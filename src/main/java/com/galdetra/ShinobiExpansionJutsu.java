/*
 * Defines the catalogue of expansion techniques as enum constants. Each constant carries a display
 * title, a prerequisite id, a chakra cost, a cooldown and duration in ticks, an aim range in
 * blocks, a learnLevels count and a battle flag. The constructor folds the numeric stats into the
 * stored description, so the shown text matches the numbers. Lookups go through id(), the
 * lowercased constant name, and fromId scans the constants for a match. Declaration order matters:
 * isTactics compares ordinals against MIND_BODY_SWITCH, so moving a constant across that point
 * changes its category.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Constants pass their arguments in constructor order: title, base description, prerequisite id,
 * cost, cooldown, range, duration, learnLevels, battle. Swapping two int positions still compiles
 * but silently changes both the stats and the generated text.
 */
public enum ShinobiExpansionJutsu {
        /**
         * Traced through the constructor: cooldown 200 gives 200 / 20 = 10 seconds, duration 300
         * gives 300 / 20.0 = 15.0 seconds, and range 0 drops the aim-range sentence. The stored
         * description therefore ends "Costs 60 chakra. Cooldown: 10 seconds. Duration: 15.0
         * seconds. Can be cast without selecting an enemy."
         */
        CHAKRA_SUPPRESSION("Chakra Suppression Technique", "Suppress your chakra signature to evade sensory techniques. End maintained chakra forms and eye modes first. Attacking or preparing another jutsu ends concealment. Your body remains visible.",
                        "chakra_control", 60, 200, 0, 300, 8, false),
        TEMPORARY_PARALYSIS("Temporary Paralysis Technique", "Briefly restrain exposed enemies along your aim. This is a physical restraint, so Genjutsu Release cannot dispel it. Casting into empty air can miss.",
                        "chakra_control", 80, 200, 8, 40, 10, false),
        /**
         * Duration 1 is not greater than 1, so no Duration sentence is appended. Range 5 still
         * adds "Aim range: 5 blocks."
         */
        GENJUTSU_RELEASE("Genjutsu Release: Kai", "Disrupt an ordinary illusion affecting yourself or an aimed ally. Clears supported genjutsu without removing physical restraints, poison, or eye sacrifice consequences.",
                        "chakra_control", 60, 160, 5, 1, 6, false),
        HIDING_WITH_CAMOUFLAGE("Hiding with Camouflage Technique", "Blend into your surroundings to conceal your body. Attacking, taking damage or preparing another jutsu ends camouflage. Active visual dojutsu can reveal you; your chakra signature remains detectable.",
                        "chakra_control", 90, 300, 0, 160, 18, false),
        HIDING_LIKE_A_MOLE("Doton: Hiding Like a Mole Technique", "Burrow up to 12 blocks along natural soil, sand or stone and emerge at a safe landing. Land and dismount first. Non-burrowable ground stops the route; you cannot emerge inside blocks.",
                        "earth_release", 80, 200, 12, 1, 10, false),
        DOUBLE_SUICIDE_DECAPITATION("Doton: Double Suicide Decapitation Technique", "Catch an exposed enemy near the aimed ground and hold them in an earthen snare. The bounded capture restrains movement without suffocation or permanent terrain damage.",
                        "earth_release", 100, 240, 12, 60, 12, false),
        EARTH_SHORE_RETURN("Doton: Earth Shore Return", "Flip up a temporary slab of earth in front of you to block approaching attacks. The defence covers the front; enemies can flank it. Needs suitable ground and clear space.",
                        "earth_release", 80, 180, 4, 100, 10, false),
        EARTH_STYLE_RAMPART("Doton: Earth-Style Rampart", "Raise a temporary earthen platform beneath your feet for elevation and cover. Needs supported ground and headroom; the formation restores itself afterward.",
                        "earth_release", 110, 280, 0, 160, 14, false),
        RAIN_TIGER("Suiton: Rain Tiger at Will Technique", "Spread a local curtain of chakra-infused rain. Disturbances warn you of nearby intruders beneath open sky, without revealing their exact positions. Enclosed spaces shelter from the rain.",
                        "water_release", 120, 400, 24, 200, 18, false),
        FLASH_PILLAR("Raiton: Lightning Illusion Flash Pillar", "Discharge a brilliant lightning illusion to disorient exposed enemies looking toward the flash. Cover and distance protect against the brief visual disruption.",
                        "lightning_release", 100, 280, 12, 50, 16, false),
        /**
         * First constant with battle set to true. The flag is set per constant and does not follow
         * declaration order, since later constants such as MIND_BODY_SWITCH set it to false again.
         */
        EARTH_FLOW_RIVER("Doton: Earth Flow River", "Send a moving strip of mud along the ground. Contact deals 8 damage, carries enemies downstream and slows them. Needs exposed ground; the mud does not permanently replace terrain.",
                        "earth_release", 110, 240, 16, 100, 12, true),
        EARTH_FLOW_SPEARS("Doton: Earth Flow Spears", "Erupt stone spears sequentially along your aim. Each enemy can take 16 damage once from the formation. Suitable ground and an unobstructed route are required.",
                        "earth_release", 130, 280, 18, 60, 14, true),
        GREAT_WATERFALL("Suiton: Great Waterfall Technique", "Drive a broad torrent forward. Contact deals 22 damage once, wets enemies and knocks them back. The moving water stops at cover and dissipates without flooding the world.",
                        "water_release", 170, 360, 24, 60, 20, true),
        ELECTROMAGNETIC_MURDER("Raiton: Electromagnetic Murder", "Channel a short electrical stream along your aim. It deals 8 damage per pulse, or 12 against wet enemies. Solid cover stops the current.",
                        "lightning_release", 100, 220, 14, 30, 14, true),
        GREAT_DRAGON_FIRE("Katon: Great Dragon Fire Technique", "Fire three large dragon-shaped flames, each dealing 18 contact damage before normal damage immunity. Upward fire can help prepare the conditions for Kirin.",
                        "fire_release", 160, 320, 32, 60, 18, true),
        /**
         * Duration 45 is shown as 45 / 20.0 = 2.25 seconds. Cooldown uses integer division
         * instead: 160 / 20 = 8 exactly, but a cooldown not divisible by 20 would be rounded down
         * in the text.
         */
        FLAME_BULLET("Katon: Flame Bullet", "Launch a compressed fire projectile for 20 contact damage. The flame can ignite oil from Toad Oil Bullet, rewarding a prepared combination attack.",
                        "fire_release", 85, 160, 28, 45, 10, true),
        TOAD_OIL_BULLET("Toad Oil Bullet", "Spit sticky oil for 4 contact damage and a short slowing patch. Fire can ignite the patch for a 10-damage burst and periodic burning damage. Water can counter the prepared oil.",
                        "chakra_control", 80, 200, 24, 100, 12, true),
        /**
         * The prerequisite "needle_jizo" equals NEEDLE_JIZO.id(). A prerequisite string can
         * therefore name another constant here, or an id that no constant in this enum has, such
         * as "chakra_control".
         */
        NEEDLE_HELL("Ninja Art: Needle Hell", "Release a barrage of hardened hair needles. Normally fires 18 needles for 3 damage each; active Needle Jizo strengthens the volley to 24 needles for 4 damage each. Each needle must make physical contact.",
                        "needle_jizo", 110, 220, 28, 40, 14, true),
        FLYING_SWALLOW("Flying Swallow", "Extend the chakra edge of a held blade. Grants 2 extra blocks of melee reach and 6 bonus melee damage; learned Wind Release adds another 2 damage. The effect requires a suitable bladed weapon.",
                        "chakra_control", 100, 260, 0, 120, 14, true),
        CHAKRA_THREADS("Chakra Threads", "Cast a short chakra tether along your aim. A contacted enemy is drawn toward you while the thread remains clear. The tether breaks on cover, excessive distance or expiry and causes no initial damage.",
                        "chakra_control", 70, 180, 6, 40, 8, true),
        /**
         * prerequisites() adds "shadow_clone_jutsu" for this constant only. Code that reads the
         * prerequisite field instead of calling the method misses that second entry.
         */
        LIGHTNING_SHADOW_CLONE("Raiton: Lightning Shadow Clone Technique", "Create one fragile 4-health lightning clone. When struck, it releases a short electrical burst for 16 damage and Slowness III for 2 seconds. The clone cannot reproduce items or create more clones.",
                        "lightning_release", 150, 340, 0, 100, 18, true),
        NEEDLE_JIZO("Ninja Art: Needle Jizo", "Wrap yourself in hardened, spiked hair. Grants Resistance I and retaliates for 8 damage against nearby physical melee attackers, with a short limit per attacker. Also empowers Needle Hell.",
                        "yang_release", 120, 320, 0, 160, 16, true),
        MIST_SERVANT("Mist Servant Technique", "Create three harmless illusion decoys that distract hostile mobs. The formation can replace destroyed decoys up to three times in total. Illusions cannot damage enemies or produce loot.",
                        "yin_release", 110, 300, 0, 160, 14, true),
        HAZE_CLONE("Haze Clone Technique", "Create three nonphysical decoys to confuse pursuers. They do not attack, duplicate equipment, or yield loot. Use the distraction to reposition or prepare another technique.",
                        "chakra_control", 80, 240, 0, 120, 10, true),
        /**
         * First constant counted by isTactics. It and every constant declared after it, through
         * MIND_BODY_DISTURBANCE, return true, and every constant above it returns false.
         */
        MIND_BODY_SWITCH("Mind Body Switch Technique", "Send a straight mental projection toward a basic hostile mob. A hit briefly directs its movement with your aim while your body remains rooted and vulnerable. Damage, range or expiry ends the link; bosses and players cannot be possessed.",
                        "yin_release", 120, 320, 18, 100, 18, false),
        MINDS_EYE_KAGURA("Mind's Eye of the Kagura", "Focus on nearby chakra signatures, including those behind cover. Receive a bounded sensory readout while concentrating. Chakra suppression can hide a signature; this technique does not reveal inventories or remote chunks.",
                        "chakra_control", 90, 300, 40, 160, 18, false),
        CONCEALED_SAND_PICTURE_CAT("Concealed Sand Picture Cat", "Spread a local patch of chakra-infused sensing sand. Moving enemies touching the sand are detected and briefly exposed, including concealed bodies. Physical contact matters even when a chakra signature is suppressed.",
                        "magnet_release", 100, 280, 12, 160, 16, false),
        SENSING_TRANSMISSION("Sensing Transmission", "Share a snapshot of nearby sensed chakra signatures with an allied player within 4 blocks. The close-range transmission gives a brief sensory message; an empty contact attempt still produces a pulse and spends chakra.",
                        "minds_eye_kagura", 60, 200, 4, 1, 10, false),
        EARTH_ROCK_SHELTER("Doton: Rock Shelter", "Enclose yourself in a temporary earthen shelter with a small entrance. The formation protects against incoming physical attacks while leaving an exit. Needs supported ground and clear space; the earth restores afterward.",
                        "earth_release", 110, 280, 0, 160, 14, false),
        EARTH_FLOW_DIVIDE("Doton: Earth Flow Divide", "Open a bounded shallow trench through natural ground along your aim. The temporary division interrupts movement and creates a passage. Containers, valuable blocks and player replacements are preserved when the ground restores.",
                        "earth_release", 140, 300, 14, 160, 16, false),
        INSECT_JAR("Secret Technique: Insect Jar", "Surround yourself with a fast-moving dome of insects. The swarm intercepts up to 6 hostile light projectiles and repels close enemies. Heavy fireballs or a strong hit can break the finite defence.",
                        "insect_sphere", 120, 300, 0, 120, 16, false),
        SILENT_KILLING("Silent Killing Technique", "Move quietly and shed distant mobs' pursuit without making your body invisible. Your first direct melee strike from behind gains 8 damage and ends the stance. Taking damage or preparing another jutsu also ends concealment.",
                        "chakra_control", 80, 240, 0, 120, 14, false),
        PARTIAL_EXPANSION("Partial Expansion Technique", "Enlarge your arms for powerful physical strikes. Gain 2.5 blocks of melee reach and 25% more damage, movement speed, maximum HP and chakra capacity. Growth ends cleanly when the technique expires.",
                        "yang_release", 80, 240, 0, 160, 12, true),
        /**
         * Prerequisites chain through ids. PARTIAL_EXPANSION leads to SUPER_EXPANSION and then
         * BUTTERFLY_MODE, and PARTIAL_EXPANSION also leads to HUMAN_BULLET_TANK and then
         * SPIKED_HUMAN_BULLET_TANK. Renaming any of these constants changes its id and breaks the
         * string in the next link.
         */
        SUPER_EXPANSION("Super Expansion Technique", "Expand your whole body to three times its ordinary size. Gain 3 blocks of reach and 75% more damage, movement speed, maximum HP and chakra capacity. Needs room for the larger body and cannot stack with other giant forms.",
                        "partial_expansion", 160, 400, 0, 160, 18, true),
        HUMAN_BULLET_TANK("Human Bullet Tank", "Curl into an expanded rolling charge along your aim. Physical contact deals 20 damage once per enemy and knocks them aside. The grounded roll follows a bounded route and stops at solid cover.",
                        "partial_expansion", 110, 220, 16, 20, 14, true),
        SPIKED_HUMAN_BULLET_TANK("Spiked Human Bullet Tank", "Roll forward wrapped in hardened hair spikes. Contact deals 28 damage once per enemy. The visible spiked charge needs a clear grounded route and cannot pass through walls or permanently damage terrain.",
                        "human_bullet_tank", 150, 300, 18, 22, 18, true),
        BUTTERFLY_MODE("Butterfly Mode", "Convert stored energy into visible butterfly-shaped chakra wings. Gain 50% more damage, movement speed, maximum HP and chakra capacity. The burst leaves Hunger III and Weakness I for 5 seconds; the wings use the same flight controls and movement as Susanoo wings.",
                        "super_expansion", 240, 600, 0, 200, 24, true),
        FOUR_LEGS_TECHNIQUE("Four Legs Technique", "Adopt the Inuzuka beast stance with visible claws and a lowered posture. Gain 50% more damage, movement speed, maximum HP and chakra capacity while preparing for paired fang attacks.",
                        "chakra_control", 80, 240, 0, 160, 10, true),
        FANG_OVER_FANG("Fang Over Fang", "Charge in paired spirals with a nearby wolf you own. The two physical bodies deal 22 damage once per enemy in total and stop at cover. Requires a living tamed canine partner, rather than a selected enemy.",
                        "four_legs_technique", 160, 320, 18, 24, 20, true),
        /**
         * Last constant. A constant appended after it gets a higher ordinal than MIND_BODY_SWITCH,
         * so it counts as a tactic.
         */
        MIND_BODY_DISTURBANCE("Mind Body Disturbance Technique", "Disrupt an exposed enemy's actions while retaining control of your own body. A basic hostile mob can be redirected against another enemy; hostile players suffer brief Weakness II and nausea instead of losing input control.",
                        "yin_release", 110, 280, 16, 80, 16, true);

        public final String title;
        /**
         * Holds the base text plus the generated cost, cooldown, duration and range sentences, not
         * the constructor argument alone.
         */
        public final String description;
        /**
         * A single id; prerequisites() returns the full list.
         */
        public final String prerequisite;
        public final int cost;
        /**
         * Ticks; the description shows this as whole seconds through cooldown / 20.
         */
        public final int cooldown;
        /**
         * Blocks; any value of 0 or less omits the aim-range sentence.
         */
        public final int range;
        /**
         * Ticks; values of 1 or less omit the Duration sentence, and other values are shown as
         * duration / 20.0 seconds, which can include a fraction.
         */
        public final int duration;
        public final int learnLevels;
        public final boolean battle;

        /**
         * An enum constructor runs once per constant during class initialization, so each
         * description is fixed for the life of the program.
         */
        ShinobiExpansionJutsu(String title, String description, String prerequisite, int cost, int cooldown, int range, int duration, int learnLevels, boolean battle) {
                this.title = title;
                this.prerequisite = prerequisite;
                this.cost = cost;
                this.cooldown = cooldown;
                this.range = range;
                this.duration = duration;
                this.learnLevels = learnLevels;
                this.battle = battle;
                // Built only from constructor parameters, so assigning it last does not change the
                // result. The two conditional pieces become empty strings when duration <= 1 or
                // range <= 0.
                this.description = description + " Costs " + cost + " chakra. Cooldown: " + (cooldown / 20) + " seconds."
                                + (duration > 1 ? " Duration: " + duration / 20.0 + " seconds." : "")
                                + (range > 0 ? " Aim range: " + range + " blocks." : "") + " Can be cast without selecting an enemy.";
        }

        public String id() { return name().toLowerCase(Locale.ROOT); }
        /**
         * Depends only on declaration order, not on any field.
         */
        public boolean isTactics() { return ordinal() >= MIND_BODY_SWITCH.ordinal(); }
        public List<String> prerequisites() {
                // List.of returns an immutable list and throws if prerequisite is null.
                return this == LIGHTNING_SHADOW_CLONE
                                ? List.of(prerequisite, "shadow_clone_jutsu")
                                : List.of(prerequisite);
        }
        /**
         * Matches id() exactly, so the case must match. An unknown, upper-case or null id returns
         * null, and callers must check for it. Each call scans a fresh copy of values().
         */
        public static ShinobiExpansionJutsu fromId(String id) {
                return Arrays.stream(values()).filter(move -> move.id().equals(id)).findFirst().orElse(null);
        }
}
