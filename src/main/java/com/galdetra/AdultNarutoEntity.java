/*
 * NarutoEntity variant that reuses its attribute set with two values replaced and turns off its
 * Rasengan hook.
 */
package com.galdetra;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Adult variant of NarutoEntity with its own attributes; does not use the basic Rasengan. */
public class AdultNarutoEntity extends NarutoEntity {
	private int rasenshurikenCooldown = 30; private int cloneCooldown = 20;
	public AdultNarutoEntity(EntityType<? extends TamableAnimal> type, Level level) { super(type, level); }
	/**
	 * Starts from NarutoEntity's attributes, then sets two of them to 48.0 and 0.8.
	 */
	public static AttributeSupplier.Builder createAttributes() { return NarutoEntity.createAttributes().m_22268_(Attributes.f_22277_, 48.0).m_22268_(Attributes.f_22278_, 0.8); }
	@Override protected boolean usesRasengan() { return false; }

	@Override public void m_8107_() { super.m_8107_(); }
}
