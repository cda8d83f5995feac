// Stand-in for Pehkui: virtuoel.pehkui.api.ScaleData, as the mod uses it. Not the real class.
package virtuoel.pehkui.api;

public class ScaleData {
}
