// Stand-in for Curios API 5 (Forge 1.20.1): top.theillusivec4.curios.api.type.capability.ICurio, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api.type.capability;

public interface ICurio {
    /** What happens to the curio when its wearer dies. */
    enum DropRule {
        DEFAULT, ALWAYS_DROP, ALWAYS_KEEP, DESTROY
    }
}
