/*
 * Checks that the mixin config and refmap agree with the compiled mixin classes on the test
 * classpath. Mixin classes are found by scanning the class files of the mixin package and its
 * client folder for the @Mixin descriptor. The first test compares these names with the config's
 * package, its two lists and fixed counts. The second reads each class's annotations with ASM and
 * collects every Minecraft target name that has no refmap entry and is not already an m_ or f_
 * numbered name.
 */
package com.galdetra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** Mixins are joined to their hosts through galdetra.mixins.json and, for the Minecraft members they name, galdetra.refmap.json. */
class MixinConfigTest {
    /** The mixin classes (their class file names @Mixin) of one package, as config names relative to com.galdetra.mixin. */
    private static Set<String> mixins(String folder, String prefix) throws Exception {
        // The folder is resolved through the class loader and opened with Paths.get, which needs
        // the classes as plain files in a directory rather than inside a jar.
        Path dir = Paths.get(MixinConfigTest.class.getClassLoader().getResource("com/galdetra/mixin/" + folder).toURI());
        Set<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                // Names with $ are nested classes and are skipped. Reading the bytes as ISO-8859-1
                // maps each byte to one char, so the descriptor can be found with a plain string
                // search. For example, Foo.class with prefix client. becomes client.Foo, dropping
                // the 6 characters of .class.
                if (name.endsWith(".class") && !name.contains("$")
                        && new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;"))
                    names.add(prefix + name.substring(0, name.length() - 6));
            }
        }
        return names;
    }

    /**
     * If the array names a mixin twice, the set ends up smaller than the array and the size
     * assertion fails.
     */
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
        // Both config lists hold names relative to com.galdetra.mixin, which is why mixins()
        // returns names under that package.
        assertEquals(mixins("", ""), listed(config, "mixins"));
        assertEquals(mixins("client", "client."), listed(config, "client"));
        // Pins 45 root and 27 client mixins, so adding or removing a mixin class also means
        // updating this count as well as the config.
        assertEquals(List.of(45, 27), List.of(mixins("", "").size(), mixins("client", "client.").size()));
    }

    /** An annotation's values by name. */
    private static Map<String, Object> values(AnnotationNode annotation) {
        Map<String, Object> values = new java.util.HashMap<>();
        // ASM stores annotation values as one flat list alternating name and value, so the loop
        // steps by two. A null list, for an annotation without values, gives an empty map.
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2) values.put((String) annotation.values.get(i), annotation.values.get(i + 1));
        return values;
    }

    /**
     * ASM gives array values as Lists, so this brings every value to one shape: null becomes an
     * empty list and a single value such as method = "x" becomes [x].
     */
    private static List<?> list(Object value) { return value == null ? List.of() : value instanceof List<?> l ? l : List.of(value); }

    @Test
    void theRefmapNamesEveryReadableMinecraftTargetOfTheRemappedMixins() throws Exception {
        JsonObject refmap;
        try (var in = MixinConfigTest.class.getClassLoader().getResourceAsStream("galdetra.refmap.json")) {
            refmap = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("mappings");
        }
        Set<String> missing = new TreeSet<>();
        Set<String> all = new TreeSet<>(mixins("", ""));
        all.addAll(mixins("client", "client."));
        for (String name : all) {
            try (var in = MixinConfigTest.class.getClassLoader().getResourceAsStream("com/galdetra/mixin/" + name.replace('.', '/') + ".class")) {
                ClassNode node = new ClassNode();
                // SKIP_CODE is enough, since only the annotations on the class and its method
                // headers are read.
                new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
                // A mixin whose @Mixin sets remap to false is skipped entirely.
                if (node.invisibleAnnotations.stream().anyMatch(a -> a.desc.endsWith("/Mixin;") && Boolean.FALSE.equals(values(a).get("remap")))) continue;
                // Refmap entries are keyed by the mixin's internal name, such as
                // com/galdetra/mixin/Foo. A class without an entry gets an empty object, so every
                // target it checks is reported.
                JsonObject mapped = refmap.has(node.name) ? refmap.getAsJsonObject(node.name) : new JsonObject();
                for (MethodNode method : node.methods) for (AnnotationNode annotation : list(method.invisibleAnnotations).stream().map(AnnotationNode.class::cast).toList()) {
                    Map<String, Object> values = values(annotation);
                    // Only Mixin annotations are checked. @Shadow is skipped, as is any annotation
                    // with remap set to false.
                    if (!annotation.desc.startsWith("Lorg/spongepowered/asm/mixin/") || annotation.desc.endsWith("/Shadow;") || Boolean.FALSE.equals(values.get("remap"))) continue;
                    List<String> names = new ArrayList<>();
                    // Targets come from method, from value on accessors and invokers, and from
                    // each @At whose target is a net/minecraft descriptor.
                    for (Object target : list(values.get("method"))) names.add((String) target);
                    if (annotation.desc.endsWith("/Accessor;") || annotation.desc.endsWith("/Invoker;")) names.add((String) values.get("value"));
                    for (Object at : list(values.get("at"))) if (values((AnnotationNode) at).get("target") instanceof String target && target.startsWith("Lnet/minecraft/")) names.add(target);
                    for (String target : names) {
                        // For Lnet/minecraft/X;foo(I)V the member part after the first ; is
                        // foo(I)V. Names already of the m_123_ or f_123_ form, and constructors,
                        // need no refmap entry.
                        String member = target.contains(";") ? target.substring(target.indexOf(';') + 1) : target;
                        if (!member.matches("^(m|f)_\\d+_.*") && !member.startsWith("<init>") && !mapped.has(target)) missing.add(name + " " + target);
                    }
                }
            }
        }
        // Every gap is collected before asserting, so one run reports all missing targets at once.
        assertTrue(missing.isEmpty(), "not in galdetra.refmap.json: " + missing);
    }
}
