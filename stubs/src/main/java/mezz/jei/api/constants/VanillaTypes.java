// Stand-in for JEI: mezz.jei.api.constants.VanillaTypes, as the mod uses it. Not the real class.
package mezz.jei.api.constants;

public class VanillaTypes {
}
