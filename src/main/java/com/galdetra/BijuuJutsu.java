/*
 * Defines the eight tailed beasts for jinchuriki modes, deriving each power id from its number
 * word (one gives one_tails_jinchuriki) and each slot's ability id, chakra cost and cooldown. Slot
 * 0 is chakra arms, slot 1 the first jutsu and any other slot the second. mode() returns ordinal
 * plus 3, matching the 3 to 10 range BeastRasenganAccess reads.
 */
package com.galdetra;

public enum BijuuJutsu {
    SHUKAKU("one", "shukaku", 0xD8B16C, "air_bullet", "sand_seal"),
    MATATABI("two", "matatabi", 0x268BFA, "blue_fireball", "cat_claw"),
    ISOBU("three", "isobu", 0x929BA5, "water_blast", "coral_palm"),
    SON_GOKU("four", "son_goku", 0xC72D25, "scorching_rocks", "lava_eruption"),
    KOKUO("five", "kokuo", 0xF0F1F4, "unrivalled_strength", "horn_charge"),
    SAIKEN("six", "saiken", 0xE4E9F4, "acid_stream", "corrosive_gas"),
    CHOMEI("seven", "chomei", 0x415C8C, "scale_powder", "cocoon"),
    GYUKI("eight", "gyuki", 0xA16AC4, "ink_stream", "tentacle_sweep");

    public final String power;
    public final String name;
    public final int color;
    private final String first;
    private final String second;

    BijuuJutsu(String number, String name, int color, String first, String second) {
        this.power = number + "_tails_jinchuriki";
        this.name = name;
        this.color = color;
        this.first = first;
        this.second = second;
    }

    public int mode() {
        return ordinal() + 3;
    }

    public String ability(int slot) {
        return name + "_" + (slot == 0 ? "chakra_arms" : slot == 1 ? first : second);
    }

    public boolean isStream(int slot) {
        // Only the slot-1 jutsu of GYUKI and SAIKEN is a stream, costing 6 with cooldown 0 instead
        // of 110 and 200.
        return slot == 1 && (this == GYUKI || this == SAIKEN);
    }

    public int cost(int slot) {
        return isStream(slot) ? 6 : slot == 0 ? 100 : slot == 1 ? 110 : 140;
    }

    public int cooldown(int slot) {
        return isStream(slot) ? 0 : slot == 0 ? 180 : slot == 1 ? 200 : 280;
    }
}
