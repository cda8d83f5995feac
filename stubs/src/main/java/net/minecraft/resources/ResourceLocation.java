// Stand-in for Minecraft 1.20.1: net.minecraft.resources.ResourceLocation, as the mod uses it. Not the real class.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace, path;
    public ResourceLocation(String id) {
        int i = id.indexOf(':');
        this.namespace = i > 0 ? id.substring(0, i) : "minecraft";
        this.path = i >= 0 ? id.substring(i + 1) : id;
        // Throws IllegalArgumentException with one message for either part, where the game throws
        // its ResourceLocationException, naming the namespace or the path.
        if (!valid(namespace, true) || !valid(path, false)) throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + id);
    }
    public ResourceLocation(String namespace, String path) { this(namespace + ":" + path); }
    private static boolean valid(String s, boolean ns) {
        for (char c : s.toCharArray()) if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || !ns && c == '/')) return false;
        return true;
    }
    /** isAllowedInResourceLocation: a character an id may hold, the ':' between namespace and path among them. */
    public static boolean m_135816_(char c) { return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-' || c == '.' || c == ':' || c == '/'; }
    public static ResourceLocation m_135820_(String id) { try { return new ResourceLocation(id); } catch (IllegalArgumentException e) { return null; } }
    public String m_135815_() { return path; }
    public String m_135827_() { return namespace; }
    public String getPath() { return path; }
    public String getNamespace() { return namespace; }
    public ResourceLocation m_266382_(String path) { return new ResourceLocation(namespace, path); }
    public String m_214296_(String prefix) { return prefix + "." + namespace + "." + path.replace('/', '.'); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public boolean equals(Object o) { return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path); }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public int compareTo(ResourceLocation o) { int c = path.compareTo(o.path); return c != 0 ? c : namespace.compareTo(o.namespace); }
}
