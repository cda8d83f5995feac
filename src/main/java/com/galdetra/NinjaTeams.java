/*
 * Runs /squad on top of scoreboard teams. A team counts as a squad only while its name is a key in
 * leaders, which is saved under "galdetra_teams" in the overworld's data storage. Invitations map
 * each player's UUID to a team and an expiry tick, and they live only in this instance. Each
 * command fetches the data through get(server), changes membership through the scoreboard, and
 * marks the data dirty when leaders change. The attack and hurt handlers cancel damage between two
 * different players when the victim's team has friendly fire off.
 */
package com.galdetra;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The {@code /squad} commands. Squads are {@link PlayerTeam}s on Minecraft's own
 * scoreboard; their leaders are saved in this {@link SavedData} keyed by team name, and
 * pending invitations are kept in memory. Friendly fire between squad members is blocked.
 */
@Mod.EventBusSubscriber(modid = "galdetra")
public final class NinjaTeams extends SavedData {
    /**
     * Maps a team name to its leader's UUID; having a key here is what makes a team a squad.
     */
    private final Map<String, UUID> leaders = new HashMap<>();
    /**
     * Maps an invitee's UUID to an invitation; a new invitation replaces the old one, and save
     * never writes them, so they don't survive a reload.
     */
    private final Map<UUID, Invitation> invitations = new HashMap<>();

    /**
     * expires is in overworld game ticks.
     */
    private record Invitation(String team, long expires) {}

    static NinjaTeams get(MinecraftServer server) {
        // Uses the overworld's storage, so every dimension shares one instance.
        return server.m_129783_().m_8895_().m_164861_(NinjaTeams::load, NinjaTeams::new, "galdetra_teams");
    }
    static NinjaTeams load(CompoundTag root) {
        NinjaTeams data = new NinjaTeams();
        // Type 10 requests compound entries, so a list of any other type loads as no teams.
        for (var value : root.m_128437_("Teams", 10)) {
            var tag = (CompoundTag) value;
            data.leaders.put(tag.m_128461_("Name"), tag.m_128342_("Leader"));
        }
        return data;
    }
    @Override public CompoundTag m_7176_(CompoundTag root) {
        ListTag teams = new ListTag();
        leaders.forEach((name, leader) -> {
            var tag = new CompoundTag(); tag.m_128359_("Name", name); tag.m_128362_("Leader", leader); teams.add(tag);
        });
        root.m_128365_("Teams", teams);
        return root;
    }

    private static CommandSyntaxException error(String text) {
        return new SimpleCommandExceptionType(Component.m_237113_(text)).create();
    }
    private static void reply(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), false);
    }
    boolean isSquad(String name) { return leaders.containsKey(name); }
    /**
     * Throws unless the player is on a team whose stored leader is this player; a plain team has
     * no leader, so it always fails.
     */
    private PlayerTeam ledTeam(ServerPlayer player) throws CommandSyntaxException {
        PlayerTeam team = player.m_36329_().m_83500_(player.m_6302_());
        if (team == null || !player.m_20148_().equals(leaders.get(team.m_5758_()))) {
            throw error("Only your squad leader can do that.");
        }
        return team;
    }

    static int create(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw error("Use 1-16 letters, numbers or underscores for the squad name.");
        // Any scoreboard team blocks this, not just squads.
        if (player.m_5647_() != null) throw error("Leave your current team first.");
        var board = source.m_81377_().m_129896_();
        if (board.m_83489_(name) != null) throw error("That team name is already in use.");
        NinjaTeams data = get(source.m_81377_());
        PlayerTeam team = board.m_83492_(name);
        // Friendly fire is turned off here, and friendlyDamage reads that flag.
        team.m_83355_(false);
        board.m_6546_(player.m_6302_(), team);
        // Marking the data dirty makes sure the new leader is saved.
        data.leaders.put(name, player.m_20148_()); data.m_77762_();
        reply(source, "Created squad " + name + ". Invite someone with /squad invite <player>.");
        return 1;
    }

    static int invite(CommandSourceStack source, ServerPlayer target) throws CommandSyntaxException {
        ServerPlayer leader = source.m_81375_();
        NinjaTeams data = get(source.m_81377_());
        PlayerTeam team = data.ledTeam(leader);
        if (target.m_5647_() != null) throw error("That player is already on a team.");
        // 6000 ticks is 5 minutes at 20 ticks per second; this replaces any earlier invitation for
        // the target.
        data.invitations.put(target.m_20148_(), new Invitation(team.m_5758_(), source.m_81377_().m_129783_().m_46467_() + 6_000L));
        // The green [Accept] text runs /squad accept when clicked.
        target.m_213846_(Component.m_237113_(leader.m_6302_() + " invited you to squad " + team.m_5758_() + ". ")
                .m_7220_(Component.m_237113_("[Accept]").m_130938_(style -> style.m_131140_(ChatFormatting.GREEN)
                    .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/squad accept")))));
        reply(source, "Invitation sent to " + target.m_6302_() + " (expires in 5 minutes).");
        return 1;
    }

    static int accept(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        NinjaTeams data = get(source.m_81377_());
        if (player.m_5647_() != null) throw error("Leave your current team first.");
        Invitation invite = data.invitations.get(player.m_20148_());
        // The check uses a strict less-than, so an invitation is still valid on its expiry tick
        // itself.
        if (invite == null || invite.expires < source.m_81377_().m_129783_().m_46467_()) throw error("You have no active squad invitation.");
        PlayerTeam team = source.m_81377_().m_129896_().m_83489_(invite.team);
        // The team must still exist and still be a registered squad.
        if (team == null || !data.leaders.containsKey(invite.team)) throw error("That squad no longer exists.");
        // Friendly fire is turned off again in case the team was changed after it was created.
        team.m_83355_(false);
        source.m_81377_().m_129896_().m_6546_(player.m_6302_(), team);
        // The invitation is used up only after the join succeeds.
        data.invitations.remove(player.m_20148_());
        reply(source, "Joined squad " + team.m_5758_() + ". Friendly fire is disabled.");
        return 1;
    }

    static int leave(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        NinjaTeams data = get(source.m_81377_());
        PlayerTeam team = player.m_36329_().m_83500_(player.m_6302_());
        // A plain team with no leader entry counts as not being in a squad.
        if (team == null || !data.leaders.containsKey(team.m_5758_())) throw error("You are not in a squad.");
        if (player.m_20148_().equals(data.leaders.get(team.m_5758_()))) throw error("As leader, use /squad disband to remove your squad.");
        source.m_81377_().m_129896_().m_6519_(player.m_6302_(), team);
        reply(source, "Left squad " + team.m_5758_() + ".");
        return 1;
    }

    static int disband(CommandSourceStack source) throws CommandSyntaxException {
        NinjaTeams data = get(source.m_81377_());
        PlayerTeam team = data.ledTeam(source.m_81375_());
        data.leaders.remove(team.m_5758_()); data.m_77762_();
        // Removes pending invitations to this squad; the scoreboard team itself is removed last.
        data.invitations.values().removeIf(invite -> invite.team.equals(team.m_5758_()));
        source.m_81377_().m_129896_().m_83475_(team);
        reply(source, "Disbanded squad " + team.m_5758_() + ".");
        return 1;
    }

    /**
     * Works by member name, so the kicked player doesn't need to be online.
     */
    private static int kick(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        PlayerTeam team = get(source.m_81377_()).ledTeam(player);
        if (player.m_6302_().equals(name)) throw error("Use /squad disband to remove your squad.");
        if (!team.m_6809_().contains(name)) throw error("That player is not in your squad.");
        source.m_81377_().m_129896_().m_6519_(name, team);
        reply(source, "Removed " + name + " from your squad.");
        return 1;
    }

    private static int info(CommandSourceStack source) throws CommandSyntaxException {
        // Reports any team the player is on, even one that is not a squad.
        Team team = source.m_81375_().m_5647_();
        reply(source, team == null ? "No squad. Use /squad create <name> or accept an invitation with /squad accept."
                : "Team " + team.m_5758_() + ": " + String.join(", ", team.m_6809_()));
        return 1;
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Only player sources may run these commands; a bare /squad shows the same info as /squad
        // info.
        event.getDispatcher().register(Commands.m_82127_("squad").requires(source -> source.m_81373_() instanceof ServerPlayer)
            .executes(context -> info(context.getSource()))
            .then(Commands.m_82127_("create").then(Commands.m_82129_("name", StringArgumentType.word())
                .executes(c -> create(c.getSource(), StringArgumentType.getString(c, "name"))))
            )
            .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(c -> invite(c.getSource(), EntityArgument.m_91474_(c, "player"))))
            )
            .then(Commands.m_82127_("accept").executes(c -> accept(c.getSource())))
            .then(Commands.m_82127_("leave").executes(c -> leave(c.getSource())))
            .then(Commands.m_82127_("disband").executes(c -> disband(c.getSource())))
            .then(Commands.m_82127_("kick").then(Commands.m_82129_("player", StringArgumentType.word())
                .executes(c -> kick(c.getSource(), StringArgumentType.getString(c, "player"))))
            )
            .then(Commands.m_82127_("info").executes(c -> info(c.getSource())))
        );
    }

    private static Player owner(Entity entity) {
        // Follows owners from projectiles and ownable entities, for example from an arrow to its
        // shooter or from a tamed wolf to its owner, for at most 8 steps; any other entity, or a
        // longer chain, gives null.
        for (int i = 0; entity != null && i < 8; i++) {
            if (entity instanceof Player player) return player;
            if (entity instanceof Projectile projectile) entity = projectile.m_19749_();
            else if (entity instanceof OwnableEntity ownable) entity = ownable.m_269323_();
            else return null;
        }
        return null;
    }

    static boolean friendlyDamage(Entity target, Entity attacker) {
        Player victim = owner(target); Player source = owner(attacker);
        // Damage from a player's own arrow or pet is allowed, because victim and source are the
        // same player.
        return victim != null && source != null && victim != source && victim.m_5647_() != null
            && victim.m_7307_(source) && !victim.m_5647_().m_6260_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        // Both the causing entity and the direct entity are checked, so an arrow from a teammate
        // is blocked either way.
        if (friendlyDamage(event.getEntity(), event.getSource().m_7639_())
                || friendlyDamage(event.getEntity(), event.getSource().m_7640_())) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        // Repeats the check at the hurt stage, so damage that got past the attack event is also
        // cancelled.
        if (friendlyDamage(event.getEntity(), event.getSource().m_7639_())
                || friendlyDamage(event.getEntity(), event.getSource().m_7640_())) event.setCanceled(true);
    }
}
