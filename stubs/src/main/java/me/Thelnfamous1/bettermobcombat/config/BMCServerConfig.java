// Stand-in for Better Mob Combat (Forge 1.20.1): me.Thelnfamous1.bettermobcombat.config.BMCServerConfig, as the mod uses it. Not the real class.
package me.Thelnfamous1.bettermobcombat.config;

public class BMCServerConfig {
    public int mob_begin_attack_delay;
    public int mob_additional_attack_cooldown;
    /** Per mob type id, its relations as "target=RELATION,..." to other mob types and to the groups "passive" and "hostile". */
    public java.util.Map<String, String> mob_relations = new java.util.LinkedHashMap<>();
    public java.util.Map<String, String> mob_relations_to_passives = new java.util.LinkedHashMap<>();
    public java.util.Map<String, String> mob_relations_to_hostiles = new java.util.LinkedHashMap<>();
}
