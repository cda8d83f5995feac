package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Mixins are joined to their hosts by Forge's mixin service through galdetra.mixins.json (the stand-in loader applies none). */
class MixinConfigTest {
    /** The mixin classes (their class file names @Mixin) of one package, as config names relative to com.galdetra.mixin. */
    private static Set<String> mixins(String folder, String prefix) throws Exception {
        Path dir = Paths.get(MixinConfigTest.class.getClassLoader().getResource("com/galdetra/mixin/" + folder).toURI());
        Set<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (name.endsWith(".class") && !name.contains("$")
                        && new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;"))
                    names.add(prefix + name.substring(0, name.length() - 6));
            }
        }
        return names;
    }

    private static Set<String> listed(JsonObject config, String list) {
        Set<String> names = new TreeSet<>();
        JsonArray array = config.getAsJsonArray(list);
        array.forEach(e -> names.add(e.getAsString()));
        assertEquals(array.size(), names.size(), list + " names a mixin twice");
        return names;
    }

    @Test
    void everyMixinIsListedUnderItsSideInThePackageTheConfigNames() throws Exception {
        JsonObject config;
        try (var in = MixinConfigTest.class.getClassLoader().getResourceAsStream("galdetra.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        assertEquals("com.galdetra.mixin", config.get("package").getAsString());
        assertEquals(mixins("", ""), listed(config, "mixins"));
        assertEquals(mixins("client", "client."), listed(config, "client"));
        assertEquals(List.of(45, 26), List.of(mixins("", "").size(), mixins("client", "client.").size()));
    }
}
