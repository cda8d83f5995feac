// Stand-in for the Palladium mod: net.threetag.palladium.accessory.Accessory, as the mod uses it. Not the real class.
package net.threetag.palladium.accessory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.threetag.palladium.registry.PalladiumRegistry;

/**
 * A cosmetic a player can wear in an AccessorySlot; rendering draws nothing. Accessories defined in data
 * (data/NAMESPACE/palladium/accessories/NAME.json: {"type": SERIALIZER_ID, "slots": ["palladium:SLOT"...], the type's
 * own fields}) are registered under NAMESPACE:NAME when the powers are read.
 */
public class Accessory {
    public static final PalladiumRegistry<Accessory> REGISTRY = PalladiumRegistry.create("accessories");
    private static final Map<Player, AccessoryPlayerData> DATA = new WeakHashMap<>();
    private final List<AccessorySlot> possibleSlots = new ArrayList<>();

    static { // what a player wears is saved with him: the accessory ids by slot
        net.minecraftforge.common.capabilities.CapabilityDispatcher.attach(new ResourceLocation("palladium", "accessories"),
                new net.minecraftforge.common.capabilities.CapabilityDispatcher.Attachment() {
                    @Override public net.minecraft.nbt.CompoundTag serializeNBT(net.minecraft.world.entity.Entity entity) {
                        AccessoryPlayerData data = entity instanceof Player player ? DATA.get(player) : null;
                        if (data == null) return null;
                        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
                        data.getSlots().forEach((slot, worn) -> {
                            net.minecraft.nbt.ListTag ids = new net.minecraft.nbt.ListTag();
                            for (Accessory accessory : worn) ids.add(net.minecraft.nbt.StringTag.m_129297_(String.valueOf(REGISTRY.getKey(accessory))));
                            tag.m_128365_(slot.getName().toString(), ids);
                        });
                        return tag;
                    }
                    @Override public void deserializeNBT(net.minecraft.world.entity.Entity entity, net.minecraft.nbt.CompoundTag tag) {
                        if (!(entity instanceof Player player)) return;
                        for (String name : tag.m_128431_()) {
                            AccessorySlot slot = AccessorySlot.getSlotByName(new ResourceLocation(name));
                            net.minecraft.nbt.ListTag ids = tag.m_128437_(name, 8);
                            for (int i = 0; slot != null && i < ids.size(); i++) {
                                Accessory accessory = REGISTRY.get(new ResourceLocation(ids.m_128778_(i)));
                                if (accessory != null) getPlayerData(player).orElseThrow().equip(slot, accessory);
                            }
                        }
                    }
                });
    }

    /** Registers the accessory a data file defines, once: an id already registered keeps its accessory. */
    public static void load(ResourceLocation id, JsonObject json) {
        if (REGISTRY.containsKey(id)) return;
        Accessory accessory = DefaultAccessory.fromJSON(json);
        for (JsonElement slot : json.getAsJsonArray("slots")) {
            AccessorySlot found = AccessorySlot.getSlotByName(new ResourceLocation(slot.getAsString()));
            if (found == null) throw new IllegalArgumentException("Unknown accessory slot " + slot);
            accessory.possibleSlots.add(found);
        }
        REGISTRY.register(id, accessory);
    }

    /**
     * What the accessory screen does when the player picks an accessory: wears it in its first slot, or takes it off
     * there. False when no such accessory exists or it is not available to the player.
     */
    public static boolean choose(Player player, ResourceLocation id, boolean wear) {
        Accessory accessory = REGISTRY.get(id);
        if (accessory == null || accessory.possibleSlots.isEmpty() || wear && !accessory.isAvailable(player)) return false;
        AccessoryPlayerData data = getPlayerData(player).orElseThrow();
        if (wear) data.equip(accessory.possibleSlots.get(0), accessory);
        else data.unEquip(accessory.possibleSlots.get(0), accessory);
        return true;
    }

    public static Optional<AccessoryPlayerData> getPlayerData(Player player) {
        return player == null ? Optional.empty() : Optional.of(DATA.computeIfAbsent(player, p -> new AccessoryPlayerData()));
    }

    public boolean isAvailable(Player player) { return true; }

    public boolean isVisible(AccessorySlot slot, AbstractClientPlayer player, boolean bodyVisible) { return bodyVisible; }

    public void setVisibility(HumanoidModel<?> model, AbstractClientPlayer player, AccessorySlot slot) {
    }

    public void render(AccessorySlot slot, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    public void renderArm(HumanoidArm arm, AbstractClientPlayer player, PlayerRenderer renderer, ModelPart armPart, ModelPart armWearPart,
                          AccessorySlot slot, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
    }
}
