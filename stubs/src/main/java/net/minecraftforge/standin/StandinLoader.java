// Stand-in for Forge's mod loader (FML) and the game's start, not the real one: it starts the mods on the class path
// as Forge does (mods.toml, @Mod, @Mod.EventBusSubscriber, the mod-bus events in order), starts a server with an
// overworld and one player, then runs one action a line and prints what the mods send that player.
package net.minecraftforge.standin;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.registries.RegistryManager;
import net.threetag.palladium.power.PowerManager;
import net.threetag.palladium.power.ability.AbilityConfiguration;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class StandinLoader {
    private static StandinLoader booted;
    private final List<String> modIds = new ArrayList<>();
    private final List<String> said = new ArrayList<>();
    private final Map<String, Integer> packets = new java.util.TreeMap<>();
    private int renderers;
    private final List<net.minecraft.client.KeyMapping> keyMappings = new ArrayList<>();
    private boolean client;
    private net.minecraft.world.item.crafting.RecipeManager recipes;
    private MinecraftServer server;
    private ServerLevel level;
    private ServerPlayer player;
    private boolean stopped;
    /** The acting player while the loader sends what his own client would (his ability key, his buying); else null. */
    private ServerPlayer sender;

    /** Arguments: "client" starts the client side too (renderers, layers, keys, particles). Actions come from standard input. */
    public static void main(String[] args) throws Exception {
        StandinLoader loader = boot(args.length > 0 && args[0].equalsIgnoreCase("client") ? Dist.CLIENT : Dist.DEDICATED_SERVER);
        System.out.println(StandinMixinService.report());
        loader.summary().forEach(System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            loader.act(line.trim()).forEach(System.out::println);
            if (loader.stopped) return;
        }
        System.out.println("> quit (end of input)");
        loader.act("quit").forEach(System.out::println);
    }

    /** Starts the mods once per JVM; later calls return the same running game. */
    public static synchronized StandinLoader boot(Dist dist) throws Exception {
        if (booted == null) { booted = new StandinLoader(); booted.start(dist); }
        return booted;
    }

    private void start(Dist dist) throws Exception {
        FMLEnvironment.dist = dist;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> classes = new ArrayList<>();
        for (URL toml : java.util.Collections.list(loader.getResources("META-INF/mods.toml"))) {
            Matcher id = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8));
            if (id.find()) modIds.add(id.group(1));
            classes.addAll(scan(toml, loader));
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ForgeRegistries.BLOCKS.getKeys(); // creates the game's registries in their order before any mod adds its own
        for (String modId : modIds) {
            ModLoadingContext.get().setActiveNamespace(modId);
            for (Class<?> c : classes) {
                Mod mod = c.getAnnotation(Mod.class);
                if (mod != null && mod.value().equals(modId)) c.getConstructor().newInstance();
            }
            for (Class<?> c : classes) {
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub != null && List.of(sub.value()).contains(dist) && (sub.modid().isEmpty() || sub.modid().equals(modId)))
                    sub.bus().bus().get().register(c);
            }
        }
        // The game's own registries come first, in the game's order (effects and blocks before entity types before items).
        List<String> order = List.of("sound_event", "fluid", "mob_effect", "block", "enchantment", "entity_type", "item", "potion", "particle_type");
        List<ForgeRegistry<?>> registries = new ArrayList<>(RegistryManager.ACTIVE.getRegistries());
        registries.sort(Comparator.comparingInt(r -> r.getRegistryName().m_135827_().equals("minecraft") && order.contains(r.getRegistryName().m_135815_())
                ? order.indexOf(r.getRegistryName().m_135815_()) : order.size()));
        for (ForgeRegistry<?> registry : registries) modBus.post(new RegisterEvent(registry.getRegistryKey(), registry));
        // As Forge's config tracker: each registered config is read from its file in config/ (the defaults written where missing), then loads.
        for (ModConfig config : ModLoadingContext.get().getConfigs()) { config.load(net.minecraftforge.fml.loading.FMLPaths.CONFIGDIR.get()); modBus.post(new ModConfigEvent.Loading(config)); }
        modBus.post(new EntityAttributeCreationEvent(DefaultAttributes.FORGE_ATTRIBUTES));
        modBus.post(new FMLCommonSetupEvent());
        if (dist.isClient()) {
            Minecraft minecraft = Minecraft.m_91087_();
            EntityRenderersEvent.RegisterLayerDefinitions layers = new EntityRenderersEvent.RegisterLayerDefinitions();
            modBus.post(layers);
            layers.layers.forEach((location, definition) -> minecraft.m_167973_().roots.put(location, definition.get()));
            EntityRenderersEvent.RegisterRenderers registered = new EntityRenderersEvent.RegisterRenderers();
            modBus.post(registered);
            EntityRendererProvider.Context context = new EntityRendererProvider.Context(minecraft.m_91290_(), minecraft.m_91291_(),
                    minecraft.m_91289_(), new ItemInHandRenderer(), minecraft.m_91098_(), minecraft.m_167973_(), minecraft.f_91062_);
            registered.renderers.forEach((type, provider) -> minecraft.m_91290_().renderers.put(type, provider.m_174009_(context)));
            renderers = registered.renderers.size();
            modBus.post(new EntityRenderersEvent.AddLayers(minecraft.m_91290_().renderers, minecraft.m_91290_().playerRenderers, context));
            RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
            modBus.post(keys);
            keyMappings.addAll(keys.mappings);
            modBus.post(new net.minecraftforge.client.event.RegisterGuiOverlaysEvent(net.minecraftforge.client.gui.overlay.ForgeGui.OVERLAYS));
            modBus.post(new RegisterParticleProvidersEvent(minecraft.f_91061_));
            net.minecraftforge.client.event.RegisterClientReloadListenersEvent reloadListeners = new net.minecraftforge.client.event.RegisterClientReloadListenersEvent();
            modBus.post(reloadListeners);
            net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent effects = new net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent();
            modBus.post(effects);
            net.minecraft.client.renderer.DimensionSpecialEffects.EFFECTS.putAll(effects.effects);
            modBus.post(new FMLClientSetupEvent());
            // The first resource reload: each reload listener runs once on the client's resources, and the shaders load.
            for (net.minecraft.server.packs.resources.PreparableReloadListener listener : reloadListeners.listeners)
                if (listener instanceof net.minecraft.server.packs.resources.ResourceManagerReloadListener reload) reload.m_6213_(minecraft.m_91098_());
            modBus.post(new net.minecraftforge.client.event.RegisterShadersEvent(minecraft.m_91098_()));
        }
        server = new MinecraftServer();
        net.minecraftforge.server.ServerLifecycleHooks.setCurrentServer(server);
        // The overworld: flat plains on a stone floor up to the spawn's feet (y 0), which each chunk has as it is read.
        level = new ServerLevel(server, ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld")), new net.minecraft.world.level.levelgen.FlatLevelSource(
                net.minecraft.world.level.biome.BiomeSource.fixed(net.minecraft.world.level.biome.Biome.plains()), java.util.Collections.nCopies(64, Blocks.f_50069_.m_49966_())));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        server.m_6846_().m_5749_(profile("Player")); // the player is an operator, as a world's owner with cheats on
        server.m_6846_().playerFactory = (in, as) -> new ServerPlayer(server, in, as) {
            @Override public void m_213846_(Component message) { said.add(to(this) + message.getString()); }
            @Override public void m_5661_(Component message, boolean actionBar) { said.add(to(this) + (actionBar ? "[action bar] " : "") + message.getString()); }
        };
        SimpleChannel.localPlayer = () -> sender != null ? sender : client ? clients() : player; // what a client sends comes from its player
        SimpleChannel.clientboundListener = (to, message) -> packets.merge(to(to) + message.getClass().getSimpleName(), 1, Integer::sum); // another player's as [to NAME]
        logIn(profile("Player"));
        if (dist.isClient()) { // the client's copy of the overworld and of the player, where the server put them
            Minecraft minecraft = Minecraft.m_91087_();
            minecraft.connection = new ClientPacketListener();
            minecraft.connection.sink = packet -> packet.m_5797_(cast(clients().f_8906_)); // what the client sends, the server handles for its player
            net.minecraft.server.network.ServerGamePacketListenerImpl.toClient = (to, packet) -> { if (ours(to)) packet.m_5797_(cast(minecraft.connection)); }; // and what it sends him, the client
            minecraft.f_91073_ = new ClientLevel(level.m_46472_());
            clientPlayer();
            client = true;
            trackForFrames();
            SimpleChannel.localClient = this::ours; // the client is the first player's
            Minecraft.useItem = () -> use(clients()); // the client's use button is its player's
            Minecraft.releaseItem = () -> release(clients());
            ServerPlayer.menuListener = (to, title) -> { // a menu the server opens or closes for the client's player reaches the client's screen
                if (!ours(to)) return;
                if (title != null && to.f_36096_ instanceof net.minecraft.world.inventory.ChestMenu chest)
                    minecraft.m_91152_(new net.minecraft.client.gui.screens.inventory.ContainerScreen(chest, minecraft.f_91074_.m_150109_(), title));
                else if (title == null && minecraft.f_91080_ instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) minecraft.m_91152_(null);
            };
            mezz.jei.library.runtime.JeiRuntime.start(classes); // JEI, a client mod in the game, runs the mods' @JeiPlugin classes once the client is in a world
        }
    }

    /** The client's copy of the player, where the server put him: the login (and each respawn) tells the client its entity id and UUID. */
    private void clientPlayer() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) minecraft.f_91074_.m_142687_(Entity.RemovalReason.DISCARDED);
        minecraft.f_91074_ = new LocalPlayer(minecraft, minecraft.f_91073_, minecraft.connection, "Player");
        minecraft.f_91074_.m_20234_(player.m_19879_());
        minecraft.f_91074_.m_20084_(player.m_20148_());
        minecraft.f_91074_.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        minecraft.f_91073_.m_7967_(minecraft.f_91074_);
    }

    /** The classes of the mod file that holds this mods.toml (a folder or a jar), loaded without running their static parts. */
    private static List<Class<?>> scan(URL toml, ClassLoader loader) throws Exception {
        List<String> names = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            String jar = toml.getPath().substring("file:".length(), toml.getPath().indexOf("!/"));
            try (JarFile file = new JarFile(new File(new java.net.URI("file:" + jar)))) {
                file.stream().map(e -> e.getName()).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        } else {
            Path root = Paths.get(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/')).filter(n -> n.endsWith(".class")).forEach(names::add);
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        List<String> mixins = StandinMixinService.started() ? StandinMixinService.mixinPackages() : List.of();
        for (String name : names) {
            if (mixins.stream().anyMatch(p -> name.startsWith(p))) continue; // Mixin applies these; they never load as classes
            try {
                classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
            } catch (LinkageError | ClassNotFoundException skipped) {
                // a class that does not link (its outside classes are absent) is not a mod or subscriber Forge could load either
            }
        }
        return classes;
    }

    /** The running game's parts, for tests that drive a job directly. */
    public MinecraftServer server() { return server; }
    public ServerLevel level() { return level; }
    public ServerPlayer player() { return player; }

    /** What the start registered, as counts. */
    public List<String> summary() {
        List<String> lines = new ArrayList<>();
        for (String modId : modIds)
            lines.add("Started " + modId + ": " + count(ForgeRegistries.ENTITY_TYPES, modId) + " entity types, " + count(ForgeRegistries.ITEMS, modId)
                    + " items, " + count(ForgeRegistries.MOB_EFFECTS, modId) + " effects, " + count(ForgeRegistries.BLOCKS, modId) + " blocks, "
                    + server.m_129892_().m_82094_().getRoot().getChildren().size() + " commands, "
                    + NetworkRegistry.getChannels().stream().filter(c -> c.getName().m_135827_().equals(modId)).mapToInt(SimpleChannel::messageCount).sum()
                    + " messages, " + renderers + " renderers");
        return lines;
    }

    private static int count(IForgeRegistry<?> registry, String modId) {
        return (int) registry.getKeys().stream().filter(id -> id.m_135827_().equals(modId)).count();
    }

    /** Runs one action as the player and returns what the mods sent the player meanwhile (plus the loader's own notes). */
    public synchronized List<String> act(String line) {
        said.clear();
        packets.clear();
        Map<String, String> before = seen();
        String screenBefore = screen();
        String[] words = line.split("\\s+");
        try {
            switch (line.startsWith("/") ? "/" : words[0]) {
                case "/" -> said.add("(result " + server.m_129892_().m_82094_().execute(line.substring(1), player.m_20203_()) + ")");
                case "tick" -> { for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) tick(); }
                case "give" -> {
                    Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(words[1]));
                    if (item == null || !ForgeRegistries.ITEMS.containsKey(new ResourceLocation(words[1]))) { said.add("(unknown item " + words[1] + ")"); break; }
                    ItemStack stack = new ItemStack(item, words.length > 2 ? Integer.parseInt(words[2]) : 1);
                    if (!player.m_150109_().m_36054_(stack)) said.add("(no room for " + words[1] + ")");
                }
                case "use" -> use(player);
                case "release" -> release(player);
                case "respawn" -> { // the death screen's respawn button: the server makes the player anew (with the mods' clone and respawn events)
                    if (player.m_6084_()) { said.add("(the player is alive)"); break; }
                    if (ours(player)) clientPlayer(); // the respawn packet: the client's new copy of him (same id) is there before his respawn events
                    player = server.m_6846_().m_11236_(player, false);
                }
                case "relog" -> { // the player leaves and joins again: the server writes his data file, the login reads it into a new player
                    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
                    server.m_6846_().m_11286_(player);
                    logIn(player.m_36316_());
                    said.add("(the player logged out and back in)");
                }
                case "quit" -> { // the players leave and the server stops, as the game's quit does
                    for (ServerPlayer each : new ArrayList<>(server.m_6846_().m_11314_())) {
                        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(each));
                        server.m_6846_().m_11286_(each);
                    }
                    if (client) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(Minecraft.m_91087_().f_91073_));
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppingEvent(server));
                    for (ServerLevel each : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Unload(each));
                    MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.server.ServerStoppedEvent(server));
                    stopped = true;
                    said.add("(the player logged out and the server stopped)");
                }
                case "summon" -> {
                    EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(words[1]));
                    if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(new ResourceLocation(words[1]))) { said.add("(unknown entity " + words[1] + ")"); break; }
                    ServerLevel here = player.m_284548_(); // as /summon: in the player's level
                    Entity entity = type.m_20615_(here);
                    double x = words.length > 4 ? Double.parseDouble(words[2]) : player.m_20185_() + 3;
                    double y = words.length > 4 ? Double.parseDouble(words[3]) : player.m_20186_();
                    double z = words.length > 4 ? Double.parseDouble(words[4]) : player.m_20189_();
                    entity.m_7678_(x, y, z, 0.0F, 0.0F);
                    if (entity instanceof Mob mob) mob.m_6518_(here, here.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
                    here.m_7967_(entity);
                    said.add("(" + words[1] + " at " + x + " " + y + " " + z + ")");
                }
                case "attack" -> nearest().ifPresentOrElse(player::m_5706_, () -> said.add("(nothing to attack)"));
                case "key" -> holdKey(Integer.parseInt(words[1]), () -> { for (int i = words.length > 2 ? Integer.parseInt(words[2]) : 0; i > 0; i--) tick(); });
                case "select" -> player.m_150109_().selected = player.m_150109_().f_35977_ = Math.floorMod(Integer.parseInt(words[1]), 9); // the game keeps one field; the mod reads both names
                case "sneak" -> player.m_20260_(words[1].equals("on"));
                case "sprint" -> player.m_6858_(words[1].equals("on")); // the sprint key: the client tells the server he sprints or stops
                case "interact" -> nearest(Entity.class, e -> e.m_6087_() && !e.m_5833_()).ifPresentOrElse(target -> { // any entity a right-click picks, as the game's client sends it: interactAt, then (unless that took it) interact
                    InteractionResult result = target.m_7111_(player, new net.minecraft.world.phys.Vec3(0.0, target.m_20206_() / 2.0, 0.0), InteractionHand.MAIN_HAND);
                    if (!result.m_19077_()) { // Player.interactOn: Forge's interact event, then the entity's interact
                        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(player, InteractionHand.MAIN_HAND, target);
                        result = MinecraftForge.EVENT_BUS.post(event) ? event.getCancellationResult() : target.m_6096_(player, InteractionHand.MAIN_HAND);
                    }
                    said.add("(" + ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_()) + ": " + result + ")");
                }, () -> said.add("(nothing to interact with)"));
                case "useon" -> {
                    BlockPos pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                    net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                            new net.minecraft.world.phys.Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5), net.minecraft.core.Direction.UP, pos, false);
                    PlayerInteractEvent.RightClickBlock click = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
                    said.add("(" + (MinecraftForge.EVENT_BUS.post(click) ? click.getCancellationResult()
                            : player.m_21205_().m_41661_(new net.minecraft.world.item.context.UseOnContext(player, InteractionHand.MAIN_HAND, hit))) + ")");
                }
                case "equip" -> { // as the Curios screen swaps the held stack with the slot's
                    int index = words.length > 2 ? Integer.parseInt(words[2]) : 0;
                    top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler slot = top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player)
                            .resolve().orElseThrow().getStacksHandler(words[1]).orElseThrow();
                    if (index < 0 || index >= slot.getSlots()) said.add("(no " + words[1] + " slot " + index + ")");
                    else if (!player.m_21205_().m_41619_() && !slot.getStacks().isItemValid(index, player.m_21205_())) said.add("(that does not go in " + words[1] + ")");
                    else {
                        ItemStack worn = slot.getStacks().getStackInSlot(index);
                        slot.getStacks().setStackInSlot(index, player.m_21205_());
                        player.m_21008_(InteractionHand.MAIN_HAND, worn);
                    }
                }
                case "drop" -> player.m_36176_(player.m_21205_().m_41620_(1), true); // the drop key throws one of the held stack
                case "xp" -> player.m_6749_(Integer.parseInt(words[1]));
                case "buy" -> {
                    net.threetag.palladium.power.ability.AbilityReference ability = new net.threetag.palladium.power.ability.AbilityReference(new ResourceLocation(words[1]), words[2]);
                    if (ability.getEntry(player) == null) { said.add("(the player has no ability " + ability + ")"); break; }
                    java.util.function.BooleanSupplier bought = () -> Boolean.TRUE.equals(ability.getEntry(player).getProperty(net.threetag.palladium.condition.BuyableCondition.BOUGHT));
                    boolean already = bought.getAsBoolean();
                    fromActing(new net.threetag.palladium.network.BuyAbilityUnlockMessage(ability)::send);
                    said.add("(" + ability + (already ? " was bought before)" : bought.getAsBoolean() ? " bought; it unlocks on the next tick)" : " not bought)"));
                }
                case "click" -> {
                    if (player.f_36096_ == player.f_36095_) { said.add("(no menu is open)"); break; }
                    player.f_36096_.m_150399_(Integer.parseInt(words[1]), 0, net.minecraft.world.inventory.ClickType.PICKUP, player);
                }
                case "press" -> {
                    com.mojang.blaze3d.platform.InputConstants.Key key = words[1].equals("key.keyboard.escape") ? com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM.m_84895_(256)
                            : Stream.concat(keyMappings.stream(), Stream.of(Minecraft.m_91087_().f_91066_.f_92096_, Minecraft.m_91087_().f_91066_.f_92095_, Minecraft.m_91087_().f_91066_.f_92092_)) // the game's attack, use and inventory keys too
                            .filter(k -> k.m_90860_().equals(words[1])).findFirst().map(net.minecraft.client.KeyMapping::getKey).orElse(null);
                    if (!client || key == null) { said.add(client ? "(no key mapping " + words[1] + ")" : "(keys are the client's: start with client)"); break; }
                    Minecraft minecraft = Minecraft.m_91087_();
                    if (minecraft.f_91080_ != null) minecraft.f_91080_.m_7933_(key.m_84873_(), 0, 0); // as the keyboard: an open screen takes the key
                    else { net.minecraft.client.KeyMapping.m_90837_(key, true); net.minecraft.client.KeyMapping.m_90835_(key); } // else it is held, one press waiting
                    for (int i = words.length > 2 ? Integer.parseInt(words[2]) : 1; i > 0; i--) tick();
                    net.minecraft.client.KeyMapping.m_90837_(key, false);
                    if (minecraft.f_91080_ == null) minecraft.m_91279_(); // the button let go: an item in use is released, as the next client tick does
                }
                case "craft" -> { // the player lays one item of his inventory in each named cell of a 3x3 grid, takes the result and gets the rest back
                    if (recipes == null) recipes = net.minecraft.world.item.crafting.RecipeManager.load();
                    net.minecraft.world.inventory.TransientCraftingContainer grid = new net.minecraft.world.inventory.TransientCraftingContainer(player.f_36095_, 3, 3);
                    boolean missing = false;
                    String[] rows = line.substring("craft".length()).trim().split("\\s*/\\s*");
                    for (int row = 0; row < Math.min(3, rows.length); row++) {
                        String[] cells = rows[row].trim().split("\\s+");
                        for (int column = 0; column < Math.min(3, cells.length); column++) {
                            if (cells[column].equals("-")) continue;
                            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(cells[column]));
                            int slot = -1;
                            for (int i = 0; i < player.m_150109_().m_6643_() && slot < 0; i++)
                                if (!player.m_150109_().m_8020_(i).m_41619_() && player.m_150109_().m_8020_(i).m_150930_(item)) slot = i;
                            if (slot < 0) { said.add("(no " + cells[column] + " in the inventory)"); missing = true; }
                            else grid.m_6836_(column + row * 3, player.m_150109_().m_7407_(slot, 1));
                        }
                    }
                    java.util.Optional<net.minecraft.world.item.crafting.CraftingRecipe> recipe = !missing ? recipes.getCraftingRecipeFor(grid, player.m_9236_()) : java.util.Optional.empty();
                    if (recipe.isPresent()) {
                        ItemStack result = recipe.get().m_5874_(grid, player.m_9236_().m_9598_());
                        grid.m_6211_(); // each cell gives up its one item
                        said.add("(crafted " + name(result) + " by " + recipe.get().m_6423_() + ")");
                        player.m_150109_().m_150079_(result);
                    } else if (!missing) said.add("(no recipe matches)");
                    for (int i = 0; i < grid.m_6643_(); i++) player.m_150109_().m_150079_(grid.m_8020_(i));
                }
                case "mouse" -> { // a click on the open screen: pressed, then released, at GUI coordinates
                    double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]);
                    int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                    if (!pointer(x, y)) break;
                    if (!Minecraft.m_91087_().f_91080_.m_6375_(x, y, button)) said.add("(the click reached nothing)");
                    if (Minecraft.m_91087_().f_91080_ != null) Minecraft.m_91087_().f_91080_.m_6348_(x, y, button);
                    frame();
                }
                case "drag" -> { // the left button pressed at X Y, moved by DX DY and let go there
                    double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]), dx = Double.parseDouble(words[3]), dy = Double.parseDouble(words[4]);
                    if (!pointer(x, y)) break;
                    net.minecraft.client.gui.screens.Screen screen = Minecraft.m_91087_().f_91080_;
                    screen.m_6375_(x, y, 0);
                    pointer(x + dx, y + dy);
                    screen.m_7979_(x + dx, y + dy, 0, dx, dy);
                    screen.m_6348_(x + dx, y + dy, 0);
                    frame();
                }
                case "scroll" -> { // the wheel over X Y: Forge's MouseScrolled.Pre, then (unless cancelled) the screen
                    double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]), amount = Double.parseDouble(words[3]);
                    if (!pointer(x, y)) break;
                    net.minecraft.client.gui.screens.Screen screen = Minecraft.m_91087_().f_91080_;
                    if (!MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.ScreenEvent.MouseScrolled.Pre(screen, x, y, amount))) screen.m_6050_(x, y, amount);
                    frame();
                }
                case "type" -> { // each character to the open screen, which hands it to its focused widget
                    if (!pointer(Minecraft.m_91087_().mouseX, Minecraft.m_91087_().mouseY)) break;
                    for (char c : line.substring(Math.min(line.length(), 5)).toCharArray()) if (Minecraft.m_91087_().f_91080_ != null) Minecraft.m_91087_().f_91080_.m_5534_(c, 0);
                    frame();
                }
                case "look" -> { // the mouse turns the player: yaw (0 faces south, +z; 90 west) and pitch (-90 up to 90 down)
                    player.m_146922_(Float.parseFloat(words[1]));
                    player.m_146926_(Math.max(-90.0F, Math.min(90.0F, Float.parseFloat(words[2]))));
                    player.m_5616_(player.m_146908_());
                }
                case "walk" -> { // with "key N" after it, the Nth ability key is held meanwhile (the charge-chakra key for wall walking)
                    Runnable walking = () -> walk(Float.parseFloat(words[1]), Float.parseFloat(words[2]), false, Integer.parseInt(words[3]));
                    if (words.length > 5 && words[4].equals("key")) holdKey(Integer.parseInt(words[5]), walking);
                    else walking.run();
                }
                case "jump" -> { net.threetag.palladium.entity.FlightHandler.get(player).jumpPressed(); walk(0.0F, 0.0F, true, 1); } // twice within 7 ticks: Palladium's flight starts or ends
                case "player" -> { // NAME logs in beside the others (unless he is there) and acts from now on
                    server.m_6846_().m_11314_().stream().filter(p -> p.m_7755_().getString().equals(words[1])).findFirst().ifPresentOrElse(p -> player = p, () -> logIn(profile(words[1])));
                    said.add("(acting as " + words[1] + ")");
                    before.clear(); before.putAll(seen()); // what changes from here is what he sees
                }
                case "accessory" -> { if (!net.threetag.palladium.accessory.Accessory.choose(player, new ResourceLocation(words[1]), "on".equals(words[2]))) said.add("(no accessory " + words[1] + " to put " + words[2] + ")"); }
                default -> said.add("(unknown action; use /command, tick N, give ITEM [COUNT], use, release, summon ENTITY [X Y Z], attack, key N [TICKS], select N, sneak on|off, sprint on|off,"
                        + " look YAW PITCH, walk FORWARD STRAFE TICKS [key N], jump, player NAME, interact, useon X Y Z, equip SLOT [INDEX], drop, xp LEVELS, buy POWER ABILITY, click N,"
                        + " press KEY [TICKS], craft ROW / ROW / ROW, accessory ID on|off, mouse X Y [BUTTON], drag X Y DX DY, scroll X Y AMOUNT, type TEXT, respawn, relog, quit)");
            }
        } catch (CommandSyntaxException e) {
            said.add("(command failed: " + e.getMessage() + ")");
        } catch (RuntimeException e) {
            said.add("(" + e + " at " + java.util.Arrays.stream(e.getStackTrace()).limit(4).map(String::valueOf).toList() + ")");
        }
        if (!packets.isEmpty()) said.add("(packets to the client: " + packets + ")");
        said.addAll(changes(before, seen()));
        said.addAll(drawn());
        if (screen() != null) said.add("(screen open: " + screen() + ")");
        else if (screenBefore != null) said.add("(screen closed: " + screenBefore + ")");
        return new ArrayList<>(said);
    }

    /** The player's right click with the main-hand item: for the client's player, its copy of him uses its copy of the stack first, then the server's use. */
    private void use(ServerPlayer player) {
        if (player.m_36335_().m_41519_(player.m_21205_().m_41720_())) { said.add("(the item is cooling down)"); return; }
        if (ours(player)) { // the client first uses its copy of the held stack (as the server keeps it in sync), then asks the server
            LocalPlayer local = Minecraft.m_91087_().f_91074_;
            local.m_150109_().f_35977_ = player.m_150109_().f_35977_;
            local.m_21008_(InteractionHand.MAIN_HAND, player.m_21205_().m_41777_());
            if (!MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(local, InteractionHand.MAIN_HAND)))
                local.m_21205_().m_41682_(local.m_9236_(), local, InteractionHand.MAIN_HAND);
        }
        PlayerInteractEvent.RightClickItem click = new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND);
        if (!MinecraftForge.EVENT_BUS.post(click)) {
            InteractionResultHolder<ItemStack> result = player.m_21205_().m_41682_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
            player.m_21008_(InteractionHand.MAIN_HAND, result.m_19095_());
            said.add("(" + result.m_19089_() + ")");
        }
    }

    /** The player's use button let go: the client's copy of him (if the client is his) stops using his item, then the server's, whose item acts on the release (a bow shoots). */
    private void release(ServerPlayer player) {
        if (ours(player)) Minecraft.m_91087_().f_91074_.m_5810_();
        if (!player.m_6117_()) { said.add("(no item in use)"); return; }
        said.add("(released " + name(player.m_21211_()) + " after " + (player.m_21211_().m_41779_() - player.m_21212_()) + " ticks)");
        player.m_5810_();
    }

    /** The living entity nearest the player, within 16 blocks. */
    private java.util.Optional<LivingEntity> nearest() {
        return nearest(LivingEntity.class, e -> true);
    }

    /** The entity of the type nearest the player, within 16 blocks, that also passes the test. */
    private <T extends Entity> java.util.Optional<T> nearest(Class<T> type, java.util.function.Predicate<T> test) {
        return player.m_9236_().m_6443_(type, player.m_20191_().m_82400_(16.0), e -> e != player && e.m_6084_() && test.test(e)).stream()
                .min(Comparator.comparingDouble(player::m_20280_));
    }

    /** What the player would see: entities within 64 blocks, his health, XP level, place, effects, hand and curios, powers and energy bars, and the open menu unless the client shows it (the client's player's). */
    private Map<String, String> seen() {
        Map<String, String> seen = new java.util.LinkedHashMap<>();
        for (Entity e : player.m_9236_().m_6443_(Entity.class, player.m_20191_().m_82400_(64.0), e -> e != player && player.m_20280_(e) <= 64.0 * 64.0))
            seen.put("entity #" + e.m_19879_(), ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_())
                    + (e instanceof net.minecraft.world.entity.item.ItemEntity item ? " " + name(item.m_32055_()) : "")
                    + (e instanceof LivingEntity living ? ", health " + living.m_21223_() : ""));
        seen.put("health", String.valueOf(player.m_21223_()));
        seen.put("XP level", String.valueOf(player.f_36078_));
        seen.put("dimension", player.m_9236_().m_46472_().m_135782_().toString());
        seen.put("position", player.m_20183_().m_123341_() + " " + player.m_20183_().m_123342_() + " " + player.m_20183_().m_123343_());
        for (net.minecraft.world.effect.MobEffectInstance effect : player.m_21220_())
            seen.put("effect " + ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_()), "level " + (effect.m_19564_() + 1));
        seen.put("main hand", name(player.m_21205_()));
        top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(player).ifPresent(curios -> curios.getCurios().forEach((id, slots) -> {
            for (int i = 0; i < slots.getSlots(); i++)
                if (!slots.getStacks().getStackInSlot(i).m_41619_()) seen.put("curios " + id + " " + i, name(slots.getStacks().getStackInSlot(i)));
        }));
        PowerManager.getPowerHandler(player).ifPresent(handler -> handler.getPowerHolders().forEach((id, holder) -> {
            seen.put("power " + id, "");
            holder.getEnergyBars().forEach((bar, value) -> seen.put("energy " + id + " " + bar, value.get() + "/" + value.getMax()));
        }));
        if (client) for (Entity e : Minecraft.m_91087_().f_91060_.glowing) seen.put("glowing #" + e.m_19879_(), String.valueOf(ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()))); // outlined in the last frame
        if (!ours(player) && player.f_36096_ != player.f_36095_) seen.put("menu", player.f_36096_.getClass().getSimpleName()); // what the screen would show
        return seen;
    }

    /** The client's open screen, by class name (null without the client or a screen). */
    private String screen() {
        return client && Minecraft.m_91087_().f_91080_ != null ? Minecraft.m_91087_().f_91080_.getClass().getSimpleName() : null;
    }

    private static String name(ItemStack stack) {
        return stack.m_41619_() ? "empty" : ForgeRegistries.ITEMS.getKey(stack.m_41720_()) + (stack.m_41613_() > 1 ? " x" + stack.m_41613_() : "");
    }

    /** What changed between two looks: "+ what" appeared, "- what" went, "what: before -> after" changed (an entity only by coming or going). */
    private static List<String> changes(Map<String, String> before, Map<String, String> after) {
        List<String> lines = new ArrayList<>();
        before.forEach((key, was) -> {
            String now = after.get(key);
            if (now == null) lines.add("(- " + key + (was.isEmpty() ? "" : " " + was) + ")");
            else if (!now.equals(was) && !key.startsWith("entity ")) lines.add("(" + key + ": " + was + " -> " + now + ")");
        });
        after.forEach((key, now) -> { if (!before.containsKey(key)) lines.add("(+ " + key + (now.isEmpty() ? "" : " " + now) + ")"); });
        return lines;
    }

    /** One server tick (tick events, each level's tick with its entities), then each player's, as his connection ticks him; with the client, a client tick. */
    private void tick() {
        server.m_5705_(() -> true);
        for (ServerPlayer each : new ArrayList<>(server.m_6846_().m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, each));
            each.m_8119_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, each));
        }
        if (!client) return;
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer local = minecraft.f_91074_;
        ServerPlayer player = clients(); // the client's is the first player, whoever acts
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) // the server's sync of the inventory: the client's copy holds what the server's does
            if (!ItemStack.m_41728_(player.m_150109_().m_8020_(i), local.m_150109_().m_8020_(i))) local.m_150109_().m_6836_(i, player.m_150109_().m_8020_(i).m_41777_());
        local.m_150109_().f_35977_ = local.m_150109_().selected = player.m_150109_().f_35977_;
        local.f_36078_ = player.f_36078_; // the experience packet: the client's copy of the level and progress
        local.f_36079_ = player.f_36079_;
        local.f_36080_ = player.f_36080_;
        // The client holds no chunks here, so its copy of the player starts each tick where the server's stands, as he moves.
        local.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
        local.m_20256_(player.m_20184_());
        local.m_6853_(player.m_20096_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91080_ != null) minecraft.f_91080_.m_86600_(); // the open screen's tick
        else minecraft.m_91279_(); // the attack and use keys
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, local)); // the client level ticks its player
        local.m_8119_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, local));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        frame();
    }

    /** The client draws a frame: the level, the HUD and the open screen (what the HUD and the screen drew is kept for the printout). */
    private void frame() { Minecraft.m_91087_().f_91063_.m_109093_(1.0F, System.nanoTime(), true); }

    /** The entities the server sends the client (StartTracking until StopTracking) are drawn in its frames. */
    private void trackForFrames() {
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.StartTracking e) -> { if (ours(e.getEntity())) Minecraft.m_91087_().f_91060_.tracked.add(e.getTarget()); });
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.StopTracking e) -> { if (ours(e.getEntity())) Minecraft.m_91087_().f_91060_.tracked.remove(e.getTarget()); });
    }

    private List<String> hudShown = List.of();

    /** What the last frame drew on the open screen, drawing one first if the screen has none yet, and the HUD's text when it changed. */
    private List<String> drawn() {
        List<String> lines = new ArrayList<>();
        if (!client) return lines;
        Minecraft minecraft = Minecraft.m_91087_();
        try {
            if (minecraft.f_91080_ != null && minecraft.f_91063_.screenDrawn != minecraft.f_91080_) frame();
        } catch (RuntimeException e) {
            lines.add("(" + e + " at " + java.util.Arrays.stream(e.getStackTrace()).limit(4).map(String::valueOf).toList() + ")");
        }
        List<String> hud = minecraft.f_91063_.hud.stream().filter(l -> l.startsWith("text ")).map(l -> l.substring(6, l.length() - 1)).toList();
        if (!hud.equals(hudShown)) lines.add("(hud: " + String.join(" | ", hud) + ")");
        hudShown = hud;
        if (minecraft.f_91080_ != null) for (String l : minecraft.f_91063_.screen) lines.add("(" + l + ")");
        for (String l : minecraft.f_91063_.notDrawn) lines.add("(not drawn here: " + l + ")");
        minecraft.f_91063_.notDrawn.clear();
        return lines;
    }

    /** The pointer moves to x, y over the open screen (false when none is open). */
    private boolean pointer(double x, double y) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!client || minecraft.f_91080_ == null) { said.add(client ? "(no screen is open)" : "(screens are the client's: start with client)"); return false; }
        minecraft.mouseX = x;
        minecraft.mouseY = y;
        return true;
    }

    /** The movement keys (forward and strafe, -1 to 1) and the jump key held for the ticks, as the client sends them in the player's
     *  input each tick (slowed while he crouches), so his travel moves him; then they are let go. */
    private void walk(float forward, float strafe, boolean jump, int ticks) {
        float slow = player.m_6047_() ? 0.3F : 1.0F;
        forward = Math.max(-1.0F, Math.min(1.0F, forward)) * slow;
        strafe = Math.max(-1.0F, Math.min(1.0F, strafe)) * slow;
        for (int i = 0; i < ticks; i++) { player.m_8980_(strafe, forward, jump, player.m_6144_()); tick(); }
        player.m_8980_(0.0F, 0.0F, false, player.m_6144_());
    }

    /** The player's Nth key-bound Palladium ability key held while the action runs, as the client's held key: Palladium's key pressed message, the action, then its released message. */
    private void holdKey(int n, Runnable whileHeld) {
        List<AbilityInstance> keyed = keyed(player);
        if (n < 1 || n > keyed.size()) { said.add("(no ability on key " + n + ")"); return; }
        said.add("(" + keyed.get(n - 1).getReference() + ")");
        fromActing(new net.threetag.palladium.network.AbilityKeyPressedMessage(keyed.get(n - 1).getReference(), true)::send);
        whileHeld.run();
        fromActing(new net.threetag.palladium.network.AbilityKeyPressedMessage(keyed.get(n - 1).getReference(), false)::send);
    }

    /** The player's key-bound Palladium abilities, in the order key N counts them from 1. */
    public static List<AbilityInstance> keyed(ServerPlayer player) {
        List<AbilityInstance> keyed = new ArrayList<>();
        PowerManager.getPowerHandler(player).ifPresent(handler -> handler.getPowerHolders().values().forEach(holder ->
                holder.getAbilities().values().stream().filter(a -> a.getConfiguration().needsKey()
                        && a.getConfiguration().getKeyType() == AbilityConfiguration.KeyType.KEY_BIND).forEach(keyed::add)));
        return keyed;
    }

    /** A player logs in, at the overworld's spawn or, if he played here before, where his data file says, and acts from now on (the game's login events). */
    private void logIn(GameProfile profile) {
        player = server.m_6846_().playerFactory.apply(level, profile);
        BlockPos spawn = level.m_220360_();
        player.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5, 0.0F, 0.0F);
        server.m_6846_().placeNewPlayer(player);
        if (ours(player)) clientPlayer(); // the login packet: his client's copy of him is there before his login events, and gets his effects
        for (net.minecraft.world.effect.MobEffectInstance effect : player.m_21220_()) player.f_8906_.m_9829_(new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(player.m_19879_(), effect));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private static GameProfile profile(String name) { return new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name); }

    /** Sends a message as the acting player's own client would (with the client, others are the client's player's). */
    private void fromActing(Runnable send) {
        sender = player;
        try { send.run(); } finally { sender = null; }
    }

    /** A packet's listener, as the connection's protocol picks it. */
    @SuppressWarnings("unchecked") private static <T> T cast(Object listener) { return (T) listener; }

    /** The server's copy of the client's player. */
    private ServerPlayer clients() { return server.m_6846_().m_11259_(Minecraft.m_91087_().f_91074_.m_20148_()); }

    /** Whether the client is this player's (the first player's, with the client). */
    private boolean ours(Entity someone) { return client && someone.m_20148_().equals(Minecraft.m_91087_().f_91074_.m_20148_()); }

    /** What marks a message to a player other than the acting one. */
    private String to(ServerPlayer receiver) { return receiver == player ? "" : "[to " + receiver.m_7755_().getString() + "] "; }
}
