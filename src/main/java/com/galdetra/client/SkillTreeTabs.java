/*
 * Lets a powers screen be cast to list its tabs.
 */
package com.galdetra.client;

import java.util.List;

import net.threetag.palladium.client.screen.power.PowerTab;

public interface SkillTreeTabs
{
    List<PowerTab> galdetra$tabs();
}
