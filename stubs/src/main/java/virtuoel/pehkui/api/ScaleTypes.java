// Stand-in for Pehkui: virtuoel.pehkui.api.ScaleTypes, as the mod uses it. Not the real class.
package virtuoel.pehkui.api;

public class ScaleTypes {
}
