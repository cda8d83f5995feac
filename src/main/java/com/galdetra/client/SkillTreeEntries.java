/*
 * Lets tree tabs be cast to expose their ability widget list.
 */
package com.galdetra.client;

import java.util.List;

import net.threetag.palladium.client.screen.power.TreeAbilityWidget;

public interface SkillTreeEntries
{
    List<TreeAbilityWidget> galdetra$entries();
}
