// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.selector.EntitySelector, as the mod uses it:
// @s @p @a @e @r, a player name or a UUID, with the options type, name, tag, limit, distance and sort. Not the real class.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.*;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    private final char kind; // s p a e r, or 0 for a name/UUID
    private final String name;
    private final boolean single, playersOnly;
    private final List<Predicate<Entity>> filters = new ArrayList<>();
    private int limit = Integer.MAX_VALUE;
    private double minDist = -1, maxDist = -1;
    private String sort;

    private EntitySelector(char kind, String name, boolean single, boolean playersOnly) { this.kind = kind; this.name = name; this.single = single; this.playersOnly = playersOnly; }
    private static CommandSyntaxException error(String msg, StringReader r) { return new SimpleCommandExceptionType(new LiteralMessage(msg)).createWithContext(r); }
    private static CommandSyntaxException error(String key) { return new SimpleCommandExceptionType(Component.m_237115_(key)).create(); }

    public static EntitySelector parse(StringReader r, boolean single, boolean playersOnly) throws CommandSyntaxException {
        EntitySelector s;
        if (r.canRead() && r.peek() == '@') {
            r.skip();
            if (!r.canRead() || "spaer".indexOf(r.peek()) < 0) throw error("Unknown selector type", r);
            char k = r.read();
            s = new EntitySelector(k, null, single, playersOnly);
            if (k == 'p' || k == 'r' || k == 's') s.limit = 1;
            if (r.canRead() && r.peek() == '[') s.parseOptions(r);
            if (single && s.limit > 1) throw error("Only one entity is allowed, but the provided selector allows more than one", r);
            // Any option at all lets @e through here; the game rejects @e for players-only
            // arguments unless its type is limited to players.
            if (playersOnly && k == 'e' && s.filters.isEmpty()) throw error("Only players may be affected by this command, but the provided selector includes entities", r);
        } else {
            int start = r.getCursor();
            String n = r.readUnquotedString();
            if (n.isEmpty()) { r.setCursor(start); throw error("Invalid name or UUID", r); }
            s = new EntitySelector((char) 0, n, single, playersOnly);
        }
        return s;
    }
    private void parseOptions(StringReader r) throws CommandSyntaxException {
        r.skip();
        while (r.canRead() && r.peek() != ']') {
            r.skipWhitespace();
            String key = r.readUnquotedString(); r.skipWhitespace(); r.expect('='); r.skipWhitespace();
            boolean not = r.canRead() && r.peek() == '!';
            if (not) r.skip();
            switch (key) {
                // A limit below 1 is accepted here, where the game rejects it as too small.
                case "limit" -> limit = r.readInt();
                case "sort" -> sort = r.readUnquotedString();
                case "distance" -> { String range = readRange(r); int dots = range.indexOf("..");
                    if (dots < 0) minDist = maxDist = Double.parseDouble(range);
                    else { if (dots > 0) minDist = Double.parseDouble(range.substring(0, dots)); if (dots + 2 < range.length()) maxDist = Double.parseDouble(range.substring(dots + 2)); } }
                case "type" -> { int st = r.getCursor(); while (r.canRead() && r.peek() != ',' && r.peek() != ']') r.skip();
                    ResourceLocation id = new ResourceLocation(r.getString().substring(st, r.getCursor()));
                    // An unknown type id simply matches no entity here; the game rejects it as
                    // invalid.
                    filters.add(e -> id.equals(BuiltInRegistries.f_256780_.m_7981_(e.m_6095_())) != not); }
                case "name" -> { String n = r.readString(); filters.add(e -> e.m_7755_().getString().equals(n) != not); }
                case "tag" -> { String t = r.readUnquotedString(); filters.add(e -> (t.isEmpty() ? e.m_19880_().isEmpty() : e.m_19880_().contains(t)) != not); }
                default -> throw error("Unknown option '" + key + "'", r);
            }
            r.skipWhitespace();
            if (r.canRead() && r.peek() == ',') r.skip();
        }
        r.expect(']');
    }
    private static String readRange(StringReader r) { int st = r.getCursor(); while (r.canRead() && (Character.isDigit(r.peek()) || r.peek() == '.' || r.peek() == '-')) r.skip(); return r.getString().substring(st, r.getCursor()); }


    /** The entities this selector picks, seen from the source. */
    public List<? extends Entity> m_121160_(CommandSourceStack source, boolean requireSome) throws CommandSyntaxException {
        // No permission is checked here; the game refuses @ selectors to sources below permission
        // level 2.
        List<Entity> found = new ArrayList<>();
        if (kind == 0) {
            UUID id = null;
            try { id = UUID.fromString(name); } catch (IllegalArgumentException ignored) {}
            // Player names match exactly here, while the game looks player names up ignoring case.
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) if (p.m_7755_().getString().equals(name) || p.m_20148_().equals(id)) found.add(p);
            if (found.isEmpty() && id != null && !playersOnly) for (ServerLevel l : source.m_81377_().m_129785_()) { Entity e = l.m_8791_(id); if (e != null) { found.add(e); break; } }
        } else if (kind == 's') {
            if (source.m_81373_() != null) found.add(source.m_81373_());
        } else if (kind == 'e' && !playersOnly) {
            for (ServerLevel l : source.m_81377_().m_129785_()) for (Entity e : l.m_8583_()) if (e.m_6084_()) found.add(e);
        } else {
            found.addAll(source.m_81377_().m_6846_().m_11314_());
            // Dead players are dropped for @a too, while the game's @a also selects players who
            // are dead.
            found.removeIf(e -> !e.m_6084_());
        }
        Vec3 at = source.m_81371_();
        found.removeIf(e -> playersOnly && !(e instanceof ServerPlayer) || !filters.stream().allMatch(f -> f.test(e)));
        if (minDist >= 0 || maxDist >= 0) found.removeIf(e -> e.m_9236_() != source.m_81372_() || minDist >= 0 && e.m_20238_(at) < minDist * minDist || maxDist >= 0 && e.m_20238_(at) > maxDist * maxDist);
        // An unrecognised sort value falls through as arbitrary here instead of failing as it does
        // in the game.
        String order = sort != null ? sort : kind == 'p' ? "nearest" : kind == 'r' ? "random" : "arbitrary";
        if (order.equals("nearest")) found.sort(Comparator.comparingDouble(e -> e.m_20238_(at)));
        else if (order.equals("furthest")) found.sort(Comparator.comparingDouble(e -> -e.m_20238_(at)));
        else if (order.equals("random")) Collections.shuffle(found);
        if (found.size() > limit) found = new ArrayList<>(found.subList(0, limit));
        if (requireSome && found.isEmpty()) throw error(playersOnly ? "argument.entity.notfound.player" : "argument.entity.notfound.entity");
        return found;
    }
    public Entity m_121139_(CommandSourceStack source) throws CommandSyntaxException {
        List<? extends Entity> l = m_121160_(source, true);
        if (l.size() > 1) throw error("argument.entity.toomany");
        return l.get(0);
    }
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : m_121160_(source, false)) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
    public ServerPlayer m_121163_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> l = m_121166_(source);
        if (l.size() != 1) throw error(l.isEmpty() ? "argument.entity.notfound.player" : "argument.player.toomany");
        return l.get(0);
    }
}
