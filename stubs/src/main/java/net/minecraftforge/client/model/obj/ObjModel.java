// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.client.model.obj.ObjModel, as the mod uses it. Not the real class.
package net.minecraftforge.client.model.obj;

public class ObjModel {
    public static class ModelSettings {
    }
}
