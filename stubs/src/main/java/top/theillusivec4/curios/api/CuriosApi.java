// Stand-in for Curios API: top.theillusivec4.curios.api.CuriosApi, as the mod uses it. Not the real class.
package top.theillusivec4.curios.api;

public class CuriosApi {
}
