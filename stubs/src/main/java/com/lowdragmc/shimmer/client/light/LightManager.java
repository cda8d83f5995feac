// Stand-in for Shimmer (Forge 1.20.1): com.lowdragmc.shimmer.client.light.LightManager, as the mod uses it. Not the real class.
package com.lowdragmc.shimmer.client.light;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

public class LightManager {
    public static final LightManager INSTANCE = new LightManager();
    private final List<ColorPointLight> lights = new ArrayList<>();

    public ColorPointLight addLight(Vector3f pos, int color, float radius) {
        ColorPointLight light = new ColorPointLight(this, pos.x, pos.y, pos.z, color, radius);
        lights.add(light);
        return light;
    }

    public void removeLight(ColorPointLight light) { lights.remove(light); }

    public List<ColorPointLight> lights() { return lights; }
}
