// Stand-in for Minecraft Forge 47 (1.20.1): net.minecraftforge.fml.loading.FMLPaths, as the mod uses it. Not the real class.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""), MODSDIR("mods"), CONFIGDIR("config");
    private static Path root = Paths.get("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }
    /** Sets the game folder the others lie in (the working folder until then). */
    public static void loadAbsolutePaths(Path rootPath) { root = rootPath.toAbsolutePath(); }
    public Path get() {
        Path p = relative.isEmpty() ? root : root.resolve(relative);
        try { return Files.createDirectories(p); } catch (IOException e) { throw new UncheckedIOException(e); }
    }
}
