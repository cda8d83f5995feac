/*
 * Lists each release technique with its release group, chakra cost, cooldown in game ticks and
 * effect duration in player ticks. The event handlers look up abilities, cooldown keys and mastery
 * data by id().
 */
package com.galdetra;

import java.util.Locale;

public enum ReleaseJutsu {
	PRIMITIVE_WORLD_DETACHMENT("dust_release", 1500, 400, 0),
	INHALING_MAW("dark_release", 100, 300, 120),
	DARK_JUDGMENT("dark_release", 80, 200, 0),
	IMPERVIOUS_ARMOUR("steel_release", 120, 320, 160),
	SHADOWLESS_FLIGHT("swift_release", 110, 300, 120),
	BOTTOMLESS_MUD_HOLE("mud_release", 140, 320, 120),
	MUDDY_WATER_WALL("mud_release", 100, 280, 120),
	BURSTING_STRONG_WINDS("typhoon_release", 130, 280, 60),
	BURSTING_EXTREME_WINDS("typhoon_release", 220, 400, 100);

	public final String release;
	public final int cost;
	public final int cooldown;
	public final int duration;

	ReleaseJutsu(String release, int cost, int cooldown, int duration) {
		this.release = release;
		this.cost = cost;
		this.cooldown = cooldown;
		this.duration = duration;
	}

	/**
	 * For example INHALING_MAW yields "inhaling_maw"; Locale.ROOT keeps the result the same under
	 * any default locale.
	 */
	public String id() { return this.name().toLowerCase(Locale.ROOT); }
}
