// Stand-in for Forge's mixin service (the part of FML that runs Mixin), not the real one: the smallest Mixin service over
// the served sponge-mixin. Given to the JVM as a Java agent (-javaagent:galdetra-stubs.jar), it starts Mixin before the
// first game class loads, adds the mixin configs that the mods.toml of each mod on the class path names under [[mixins]],
// picks the side from the start's first argument ("client" selects the configs' client lists) and runs every class the
// class path defines through Mixin's transformer before it is defined.
package net.minecraftforge.standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.ClassInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class StandinMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, ITransformerProvider, IClassTracker {
    private static final ClassLoader LOADER = ClassLoader.getSystemClassLoader();
    /** Classes the class path has defined since Mixin started (Mixin refuses to apply to a target already loaded). */
    private static final Set<String> loaded = ConcurrentHashMap.newKeySet();
    /** Classes Mixin's transformer failed on (a required mixin that found no target); the error goes to standard error. */
    private static final List<String> failures = Collections.synchronizedList(new ArrayList<>());
    /** The mixin configs the mods name. */
    private static final List<String> configs = new ArrayList<>();
    private static boolean started;
    private static IConsumer<MixinEnvironment.Phase> phases;

    /** The agent's entry, before the start's main class loads. */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        String[] command = System.getProperty("sun.java.command", "").split(" ");
        boolean client = command.length > 1 && command[1].equalsIgnoreCase("client");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(client ? MixinEnvironment.Side.CLIENT : MixinEnvironment.Side.SERVER);
        try {
            for (URL toml : Collections.list(LOADER.getResources("META-INF/mods.toml"))) {
                Matcher config = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"")
                        .matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
                while (config.find()) { configs.add(config.group(1)); Mixins.addConfiguration(config.group(1)); }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the mods' mods.toml", e);
        }
        phases.accept(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandinMixinService) MixinService.getService())
                .getInternal(IMixinTransformerFactory.class).createTransformer();
        started = true;
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                if (loader != LOADER || redefined != null || name == null || name.startsWith("org/spongepowered/") || name.startsWith("org/objectweb/asm/")) return null;
                String dotted = name.replace('/', '.');
                loaded.add(dotted);
                try {
                    return transformer.transformClassBytes(dotted, dotted, bytes);
                } catch (Throwable e) { // the JVM would drop it silently and define the class as it is
                    Throwable cause = e;
                    while (cause.getCause() != null) cause = cause.getCause();
                    failures.add(dotted);
                    System.err.println("[mixin] " + dotted + " was not transformed: " + e.getMessage() + (cause != e ? ", " + cause : ""));
                    return null;
                }
            }
        });
    }

    /** Whether Mixin runs in this JVM (the start was given the agent). */
    public static boolean started() { return started; }

    /** The packages that hold mixins (the loader's scan leaves them to Mixin). */
    public static List<String> mixinPackages() {
        List<String> packages = new ArrayList<>();
        for (String config : configs) packages.add(read(config).get("package").getAsString().replace('.', '/') + "/");
        return packages;
    }

    /** The loader's first line: how many of the mixins the configs list for this side (common and side lists) applied. */
    public static String report() {
        if (!started) return "Mixins: none applied (the start was not given the stand-in mixin service, -javaagent:galdetra-stubs jar)";
        String side = MixinEnvironment.getDefaultEnvironment().getSide() == MixinEnvironment.Side.CLIENT ? "client" : "server";
        List<String> mixins = new ArrayList<>();
        for (String config : configs) for (String list : List.of("mixins", side))
            if (read(config).has(list)) read(config).getAsJsonArray(list).forEach(m -> mixins.add(read(config).get("package").getAsString() + "." + m.getAsString()));
        int applied = 0;
        for (String mixin : mixins) {
            // As Mixin's audit does: the targets not loaded yet load now (without running their static parts), so the mixin applies
            for (String target : targets(mixin)) {
                try {
                    Class.forName(target, false, LOADER);
                } catch (ClassNotFoundException | LinkageError absent) {
                    // an optional (@Pseudo) target that is absent: its mixin applies to no class
                }
            }
            ClassInfo info = ClassInfo.fromCache(mixin.replace('.', '/'));
            if (info != null && !info.getAppliedMixins().isEmpty()) applied++; // Mixin notes each application on the mixin's own class info
        }
        return "Mixins (" + side + " side): " + applied + " of " + mixins.size() + " applied" + (failures.isEmpty() ? "" : "; classes that failed: " + failures);
    }

    /** The classes a mixin's @Mixin names. */
    private static List<String> targets(String mixin) {
        List<String> targets = new ArrayList<>();
        try (InputStream in = LOADER.getResourceAsStream(mixin.replace('.', '/') + ".class")) {
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.SKIP_CODE);
            for (AnnotationNode annotation : node.invisibleAnnotations)
                if (annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;"))
                    for (int i = 0; i < annotation.values.size(); i += 2)
                        if (List.of("value", "targets").contains(annotation.values.get(i))) for (Object value : (List<?>) annotation.values.get(i + 1))
                            if (value instanceof Type type) targets.add(type.getClassName());
                            else if (value instanceof String name) targets.add(name.replace('/', '.'));
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("cannot read mixin " + mixin, e);
        }
        return targets;
    }

    private static com.google.gson.JsonObject read(String config) {
        try (InputStream in = LOADER.getResourceAsStream(config)) {
            return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + config, e);
        }
    }

    // --- the service ---

    @Override public String getName() { return "Stand-in FML"; }
    @Override public boolean isValid() { return true; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return this; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return null; }
    @Override public Collection<String> getPlatformAgents() { return List.of(); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
    @Override public InputStream getResourceAsStream(String name) { return LOADER.getResourceAsStream(name); }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_17; }

    /** Mixin hands the service its phase switch; the agent moves to the default phase once the configs are in. */
    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        phases = phaseConsumer;
    }

    // class provider: the class path
    @Override public URL[] getClassPath() { return new URL[0]; }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, LOADER); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, LOADER); }

    // bytecode provider: the class files as the class path holds them
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, ClassReader.EXPAND_FRAMES);
            return node;
        }
    }

    // transformer provider: no other transformers run here
    @Override public Collection<ITransformer> getTransformers() { return List.of(); }
    @Override public Collection<ITransformer> getDelegatedTransformers() { return List.of(); }
    @Override public void addTransformerExclusion(String name) { }

    // class tracker
    @Override public void registerInvalidClass(String name) { }
    @Override public boolean isClassLoaded(String name) { return loaded.contains(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    /** Mixin's global properties (its blackboard), a plain map. */
    public static class Properties implements IGlobalPropertyService {
        private record Key(String name) implements IPropertyKey { }
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        @Override public IPropertyKey resolveKey(String name) { return new Key(name); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key) { return (T) values.get(key); }
        @Override public void setProperty(IPropertyKey key, Object value) { values.put(key, value); }
        @SuppressWarnings("unchecked") @Override public <T> T getProperty(IPropertyKey key, T defaultValue) { return (T) values.getOrDefault(key, defaultValue); }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) { Object value = values.get(key); return value != null ? value.toString() : defaultValue; }
    }
}
