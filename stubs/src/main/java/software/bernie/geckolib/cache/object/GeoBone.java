// Stand-in for GeckoLib 4 (1.20.1): software.bernie.geckolib.cache.object.GeoBone, as the mod uses it. Not the real class.
// A named bone with its pivot, rotation, position, scale, visibility and children.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private float pivotX, pivotY, pivotZ, rotX, rotY, rotZ, posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;

    public GeoBone(GeoBone parent, String name) { this.parent = parent; this.name = name; }

    public GeoBone getParent() { return parent; }
    public String getName() { return name; }
    public List<GeoBone> getChildBones() { return children; }
    public boolean isHidden() { return hidden; }
    /**
     * Only this bone's flag changes here; GeckoLib's setHidden also hides or shows each of its
     * child bones.
     */
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }
    public void updatePivot(float x, float y, float z) { pivotX = x; pivotY = y; pivotZ = z; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    /**
     * Setting rotation, position or scale only stores the value here; GeckoLib's setters also mark
     * the bone as changed for that kind of transform.
     */
    public void setRotX(float v) { rotX = v; }
    public void setRotY(float v) { rotY = v; }
    public void setRotZ(float v) { rotZ = v; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float v) { posX = v; }
    public void setPosY(float v) { posY = v; }
    public void setPosZ(float v) { posZ = v; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float v) { scaleX = v; }
    public void setScaleY(float v) { scaleY = v; }
    public void setScaleZ(float v) { scaleZ = v; }
}
