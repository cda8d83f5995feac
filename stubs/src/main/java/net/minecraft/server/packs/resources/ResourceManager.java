// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.resources.ResourceManager, as the mod uses it. Not the real class.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public interface ResourceManager extends ResourceProvider {
    /** Resources of one pack type read from the class path (assets/NS/PATH or data/NS/PATH), as the jar's built-in pack. */
    static ResourceManager classpath(PackType type) {
        // Looks only at the context class loader's path, not at a stack of loaded packs, so no
        // data pack or resource pack can override these files as in the game.
        return id -> {
            String path = type.m_10305_() + "/" + id.m_135827_() + "/" + id.m_135815_();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            return loader.getResource(path) == null ? java.util.Optional.empty()
                : java.util.Optional.of(new Resource("mod_resources", () -> {
                    java.io.InputStream in = loader.getResourceAsStream(path);
                    if (in == null) throw new java.io.FileNotFoundException(id.toString());
                    return in;
                }));
        };
    }

    /** Every resource of one pack type on the class path under NS/FOLDER ending in SUFFIX (what listResources finds in the
     *  mods' built-in packs), by its id NS:FOLDER/NAME.SUFFIX, in path order. */
    static java.util.Map<ResourceLocation, Resource> list(PackType type, String folder, String suffix) {
        java.util.Map<ResourceLocation, Resource> found = new java.util.TreeMap<>(java.util.Comparator.comparing(ResourceLocation::toString));
        try {
            java.util.Set<java.net.URI> roots = new java.util.LinkedHashSet<>(); // the class path roots with that folder or a pack.mcmeta
            for (String marker : new String[] {type.m_10305_(), "pack.mcmeta"})
                for (java.net.URL url : java.util.Collections.list(Thread.currentThread().getContextClassLoader().getResources(marker))) {
                    String s = url.toString();
                    roots.add(java.net.URI.create(s.substring(0, s.length() - marker.length())));
                }
            for (java.net.URI root : roots) {
                java.nio.file.Path base;
                if ("jar".equals(root.getScheme())) {
                    java.nio.file.FileSystem fs;
                    try { fs = java.nio.file.FileSystems.newFileSystem(root, java.util.Map.of()); }
                    catch (java.nio.file.FileSystemAlreadyExistsException e) { fs = java.nio.file.FileSystems.getFileSystem(root); }
                    base = fs.getPath("/" + type.m_10305_());
                } else base = java.nio.file.Paths.get(root).resolve(type.m_10305_());
                if (!java.nio.file.Files.isDirectory(base)) continue;
                try (java.util.stream.Stream<java.nio.file.Path> namespaces = java.nio.file.Files.list(base)) {
                    for (java.nio.file.Path ns : (Iterable<java.nio.file.Path>) namespaces::iterator) {
                        java.nio.file.Path dir = ns.resolve(folder);
                        if (!java.nio.file.Files.isDirectory(dir)) continue;
                        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(dir)) {
                            for (java.nio.file.Path file : (Iterable<java.nio.file.Path>) files::iterator) {
                                String rel = base.relativize(file).toString().replace('\\', '/');
                                if (!rel.endsWith(suffix)) continue;
                                String namespace = rel.substring(0, rel.indexOf('/'));
                                found.put(new ResourceLocation(namespace, rel.substring(namespace.length() + 1)),
                                        new Resource(namespace, () -> java.nio.file.Files.newInputStream(file)));
                            }
                        }
                    }
                }
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return found;
    }

    /** Each data/<ns>/FOLDER/**.json of the mods, by its id (ns:path below the folder). */
    static void data(String folder, java.util.function.BiConsumer<ResourceLocation, com.google.gson.JsonObject> use) {
        // A file that fails to read or parse throws here and stops the whole scan, where the
        // game's JSON reload listener logs the file and goes on.
        list(PackType.SERVER_DATA, folder, ".json").forEach((file, resource) -> {
            try (java.io.Reader in = resource.m_215508_()) {
                String path = file.m_135815_();
                use.accept(new ResourceLocation(file.m_135827_(), path.substring(folder.length() + 1, path.length() - 5)), com.google.gson.JsonParser.parseReader(in).getAsJsonObject());
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
    }
}
