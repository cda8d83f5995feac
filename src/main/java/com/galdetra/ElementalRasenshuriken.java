/*
 * Lists the elemental Rasenshuriken moves, each with its color, chakra cost, cooldown, damage,
 * effect duration, description and visual shape, and builds their string keys from each constant's
 * name. fromId maps a stored id back to its constant.
 */
package com.galdetra;

import java.util.Arrays;
import java.util.Locale;

import com.galdetra.JutsuVisuals.Shape;

/** Elemental variants of the Rasenshuriken. */
public enum ElementalRasenshuriken {
    /**
     * Arguments are nature prefix, color, cost, cooldown, damage, duration, description and shape,
     * in that order. The descriptions are display text only, and nothing here enforces what they
     * promise.
     */
    MAGNET("Jiton", 0xD8BC73, 240, 300, 20.0F, 60,
            "Sealing sand paralyzes enemies for 3 seconds.", Shape.SEAL),
    BOIL("Futton", 0xE2F4CD, 230, 280, 22.0F, 80,
            "A scalding steam cloud burns, blinds and weakens enemies for 4 seconds.", Shape.WIND_GUST),
    STORM("Ranton", 0x77C9FF, 260, 300, 24.0F, 0,
            "Lightning chains to up to three additional enemies and electrocutes them.", Shape.LIGHTNING),
    WOOD("Mokuton", 0x69A851, 250, 320, 20.0F, 100,
            "A 5-second root grove snares enemies and drains 10 usable chakra per second.", Shape.VINE),
    ICE("Hyoton", 0xA7EEFF, 240, 300, 22.0F, 80,
            "An icy field freezes and slows enemies, then shatters after 4 seconds.", Shape.ICE_PETALS),
    EXPLOSION("Bakuton", 0xFFCB64, 270, 340, 24.0F, 24,
            "A marked secondary blast erupts one second after impact and throws enemies away.", Shape.CLAY_BLAST),
    SCORCH("Shakuton", 0xFF913D, 250, 320, 22.0F, 100,
            "A 5-second heat field ignites and exhausts enemies with dehydrating chakra.", Shape.SCORCH_HALO),
    CRYSTAL("Shoton", 0xEB83D5, 250, 320, 22.0F, 60,
            "Crystal cages briefly paralyze enemies; the cages shatter into damaging shards after 3 seconds.", Shape.CRYSTAL),
    DARK("Meiton", 0x8357DC, 250, 340, 20.0F, 0,
            "Absorbs up to 80 current usable chakra from each struck enemy and returns only the stolen amount.", Shape.ONMYO_ABSORB),
    STEEL("Koton", 0xBDCEDA, 240, 280, 24.0F, 60,
            "Steel fragments hinder enemy attacks and inflict three follow-up cutting pulses.", Shape.SHURIKEN),
    SWIFT("Jinton (Swift)", 0xC6FFF1, 240, 280, 20.0F, 60,
            "Flies twice as fast and leaves three delayed air cuts on enemies struck by the sphere.", Shape.SLASH),
    MUD("Deiton", 0x82613F, 230, 300, 20.0F, 100,
            "A 5-second sticky mud pool heavily slows movement and mining without placing blocks.", Shape.WATER_POOL),
    TYPHOON("Taiton", 0x8FE0C1, 270, 340, 22.0F, 100,
            "A 5-second vortex pulls enemies inward, lifts them and deals periodic wind damage.", Shape.VORTEX),
    /**
     * DUST stands apart with cost 1500 and damage 200; its duration is 0, like STORM and DARK.
     */
    DUST("Jinton (Dust)", 0xFFF1CC, 1500, 400, 200.0F, 0,
            "On impact, a six-block disintegration cube erases caught blocks without drops and deals 200 damage.", Shape.DISINTEGRATION_CUBE),
    DRAGON_BLAZE("Ryuton", 0xBD59EE, 280, 360, 24.0F, 100,
            "Dragon chakra leaves a lingering breath cloud that burns and levitates enemies. Requires the Ender Dragon's jinchuriki powers.", Shape.DRAGON);

    public final String title;
    public final String release;
    public final String id;
    public final String description;
    public final int color;
    public final int cost;
    public final int cooldown;
    public final int duration;
    public final float damage;
    final Shape effect;

    ElementalRasenshuriken(String nature, int color, int cost, int cooldown, float damage,
            int duration, String description, Shape effect) {
        // Keys come from the constant name, not the nature: MAGNET gives magnet_rasenshuriken and
        // magnet_release, and DRAGON_BLAZE gives dragon_blaze_rasenshuriken. This keeps SWIFT and
        // DUST distinct even though both natures begin with Jinton.
        id = name().toLowerCase(Locale.ROOT) + "_rasenshuriken";
        release = name().toLowerCase(Locale.ROOT) + "_release";
        // The nature string is used only here, so MAGNET's title is Jiton: Rasenshuriken.
        title = nature + ": Rasenshuriken";
        this.color = color;
        this.cost = cost;
        this.cooldown = cooldown;
        this.damage = damage;
        this.duration = duration;
        this.description = description;
        this.effect = effect;
    }

    /**
     * Searches every constant in order; an unknown or null id gives null, so callers must check
     * the result.
     */
    public static ElementalRasenshuriken fromId(String id) {
        return Arrays.stream(values()).filter(move -> move.id.equals(id)).findFirst().orElse(null);
    }
}
