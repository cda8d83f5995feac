/*
 * Registers /naturaldojutsu, which gives the calling player an eye item marked as naturally
 * awakened. A name-to-supplier map is filled first, covering the sided Mangekyo entries, fixed eye
 * items, and three tomoe stages. One literal subcommand is then created per map key. Each
 * subcommand checks for a free inventory slot, builds a fresh stack, tags it, and inserts it.
 */
package com.galdetra;

import java.util.LinkedHashMap;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "galdetra")
public final class NaturalDojutsuCommand {
    private NaturalDojutsuCommand() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        var root = Commands.m_82127_("naturaldojutsu")
                .requires(source -> source.m_81373_() instanceof ServerPlayer)
                .executes(context -> {
                    context.getSource().m_288197_(() -> Component.m_237113_("Use /naturaldojutsu <type>. Press Tab for Byakugan, Tenseigan, Rinnegan, Golden Rinnegan, Sharingan stages, and left/right Mangekyo eyes. Equip the item in an appropriate eye socket."), false);
                    return 1;
                });
        // Insertion order fixes the subcommand order. Suppliers build a new stack on every run, so
        // the tags written below never touch a shared stack.
        var eyes = new LinkedHashMap<String, Supplier<ItemStack>>();
        GaldeTra.SIDED_MANGEKYO.forEach((type, eye) -> {
            // Four sided Mangekyo ids are exposed under different command names; every other id
            // keeps its own name.
            String commandName = switch (type) {
                case "left_artificial_mangekyo_sharingan" -> "left_shin_mangekyo_sharingan";
                case "right_artificial_mangekyo_sharingan" -> "right_shin_mangekyo_sharingan";
                case "left_rin_mangekyo_sharingan" -> "left_naori_mangekyo_sharingan";
                case "right_rin_mangekyo_sharingan" -> "right_naori_mangekyo_sharingan";
                default -> type;
            };
            eyes.put(commandName, () -> eye.get().m_7968_());
        });
        // If one of these keys was already added above, put replaces its supplier but keeps its
        // original position.
        eyes.put("kokugan", () -> GaldeTra.KOKUGAN.get().m_7968_());
        eyes.put("byakugan", () -> GaldeTra.BYAKUGAN.get().m_7968_());
        eyes.put("otsutsuki_byakugan", () -> GaldeTra.OTSUTSUKI_BYAKUGAN.get().m_7968_());
        eyes.put("urashiki_byakugan", () -> GaldeTra.URASHIKI_BYAKUGAN.get().m_7968_());
        eyes.put("tenseigan", () -> GaldeTra.TENSEIGAN.get().m_7968_());
        eyes.put("rinnegan", () -> GaldeTra.RINNEGAN.get().m_7968_());
        eyes.put("urashiki_rinnegan", () -> GaldeTra.URASHIKI_RINNEGAN.get().m_7968_());
        eyes.put("blue_rinnegan", () -> GaldeTra.BLUE_RINNEGAN.get().m_7968_());
        eyes.put("green_rinnegan", () -> GaldeTra.GREEN_RINNEGAN.get().m_7968_());
        eyes.put("red_rinnegan", () -> GaldeTra.RED_RINNEGAN.get().m_7968_());
        eyes.put("golden_rinnegan", () -> GaldeTra.GOLDEN_RINNEGAN.get().m_7968_());
        eyes.put("sasuke_rinnegan", () -> GaldeTra.SASUKE_RINNEGAN.get().m_7968_());
        for (int tomoe = 1; tomoe <= 3; tomoe++) {
            // Copied into a fresh local per pass so each lambda captures its own stage.
            int stage = tomoe;
            // Produces one_, two_ and three_tomoe_sharingan, which are all the same item with
            // stage 1, 2 or 3 stored in its tag.
            String name = new String[]{"one", "two", "three"}[tomoe - 1] + "_tomoe_sharingan";
            eyes.put(name, () -> {
                var stack = GaldeTra.THREE_TOMOE_SHARINGAN.get().m_7968_();
                stack.m_41784_().m_128405_("galdetra:awakened_tomoe", stage);
                return stack;
            });
        }
        for (String type : eyes.keySet()) {
            root.then(Commands.m_82127_(type).executes(context -> {
                ServerPlayer player = context.getSource().m_81375_();
                // A negative free-slot index means the inventory is full, so the command fails
                // with 0 before any stack is made.
                if (player.m_150109_().m_36062_() < 0) {
                    context.getSource().m_81352_(Component.m_237113_("Make room in your inventory for the natural eye item."));
                    return 0;
                }
                var stack = eyes.get(type).get();
                // This flag is what separates a naturally awakened eye from an ordinary one of the
                // same item.
                stack.m_41784_().m_128379_("galdetra:naturally_awakened_dojutsu", true);
                player.m_150109_().m_36054_(stack);
                // Pushes the inventory change to the client at once.
                player.f_36095_.m_38946_();
                // Underscores become spaces in the reply, so left_shin_mangekyo_sharingan reads
                // "left shin mangekyo sharingan".
                context.getSource().m_288197_(() -> Component.m_237113_("Given natural " + type.replace('_', ' ') + ". Equip it in your Eyes slot and use the eye toggle to activate it."), false);
                return 1;
            }));
        }
        event.getDispatcher().register(root);
    }
}
