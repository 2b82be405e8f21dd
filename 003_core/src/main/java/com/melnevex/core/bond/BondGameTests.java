/*
 * Registers three gametests and runs them against live entities to check the answers of the bond
 * and allegiance code. The registrations happen in two steps. CoreBonds passes the registry event
 * to registerFunctions, which puts each test body into the test-function registry. It passes the
 * gametest event to register, which builds one test instance per name that points at the function
 * of the same id. Each test lays a stone floor, places fresh players through the server player
 * list, spawns mobs and asserts on them. Its finally block then removes those players, and any
 * team it made, so later tests start without them.
 */
package com.melnevex.core.bond;

import com.melnevex.core.team.TeamResult;
import com.melnevex.core.team.TeamRole;
import com.melnevex.core.team.Teams;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The bond gametests.
 *
 * <p>Each run builds what it needs on its own floor: fresh players who are not
 * linked to anyone, and the wolves and zombies it tests against.
 */
final class BondGameTests {

    /**
     * Every test names this id as the structure in its TestData, so all three run in the same
     * room.
     */
    private static final Identifier ROOM = BondKinds.id("nerve_room");

    /**
     * Maps each test name to its tick limit. The keys must match those of FUNCTIONS, because
     * register builds each function key from the same name. A name found in only one map gives a
     * test with no function or a function with no test.
     */
    private static final Map<String, Integer> TESTS = Map.of(
            "bond_pet_and_owner", 40,
            "bond_team_members", 40,
            "bond_summon_survives_reload", 40);

    /** Test function names to their bodies. */
    private static final Map<String, Supplier<Consumer<GameTestHelper>>> FUNCTIONS = Map.of(
            "bond_pet_and_owner", () -> BondGameTests::petAndOwner,
            "bond_team_members", () -> BondGameTests::teamMembers,
            "bond_summon_survives_reload", () -> BondGameTests::summonSurvivesReload);

    private BondGameTests() {}

    // --- registration --------------------------------------------------------------------

    static void registerFunctions(RegisterEvent event) {
        // Each function goes into the test-function registry under melnevex_core plus its name.
        // Its supplier is called once here to get the body.
        event.register(Registries.TEST_FUNCTION, helper ->
                FUNCTIONS.forEach((name, fn) -> helper.register(BondKinds.id(name), fn.get())));
    }

    static void register(RegisterGameTestsEvent event) {
        // The three tests share one environment. It is an empty AllOf, so it adds no setup of its
        // own.
        Holder<TestEnvironmentDefinition<?>> environment = event.registerEnvironment(BondKinds.id("bonds"),
                new TestEnvironmentDefinition.AllOf());
        // For the tick limit of 40, the TestData reads: shared environment, ROOM, 40 ticks, no
        // setup ticks, required, no rotation.
        TESTS.forEach((name, ticks) -> event.registerTest(BondKinds.id(name),
                new FunctionGameTestInstance(ResourceKey.create(Registries.TEST_FUNCTION,
                        BondKinds.id(name)),
                        new TestData(environment, ROOM, ticks, 0, true, Rotation.NONE))));
    }

    // --- tests ---------------------------------------------------------------------------

    /** A tamed wolf and its owner are allies, and neither stands with a
     *  stranger or a zombie. */
    private static void petAndOwner(GameTestHelper helper) {
        // The floor goes down first, so the mobs spawned at y 1 and the players placed at y 1
        // stand on stone.
        floor(helper);
        // Both players are placed before the try, so the finally block can always remove them.
        ServerPlayer owner = player(helper, "owner");
        ServerPlayer stranger = player(helper, "stranger");
        try {
            // Mobs spawned with no free will do not wander, so their positions relative to the
            // test origin hold for the whole test.
            Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(2, 1, 2));
            Zombie enemy = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(5, 1, 5));

            // tamed to the owner
            wolf.tame(owner);

            // Both argument orders are asserted, so an answer that depends on the order fails
            // here.
            helper.assertTrue(Allegiance.allied(wolf, owner) && Allegiance.allied(owner, wolf),
                    "a tamed wolf and its owner are not allies");
            // No Bonds.bind call is made, so the test expects the taming alone to be reported as
            // an OWNER relation.
            Allegiance.Relation relation = Allegiance.relation(owner, wolf);
            helper.assertTrue(relation.standing() == Standing.ALLIED
                            && relation.kind().equals(BondKinds.OWNER.id()),
                    "the wolf's relation to its owner is " + relation);

            // The principal is read by its id and compared with the owner's UUID.
            helper.assertTrue(Allegiance.principal(wolf).id().equals(owner.getUUID()),
                    "the wolf does not serve its owner");

            // nothing else is linked to the affair
            helper.assertTrue(!Allegiance.allied(stranger, owner) && !Allegiance.allied(stranger, wolf),
                    "a stranger stands with the owner or the wolf");
            // The zombie has no bond and no owner, so it must be allied with neither.
            helper.assertTrue(!Allegiance.allied(enemy, owner) && !Allegiance.allied(enemy, wolf),
                    "a zombie stands with the owner or the wolf");

            // harm: the wolf may not hurt its owner, the owner may hurt the
            // wolf, and the wolf aims at the zombie and not at the owner
            helper.assertTrue(Allegiance.harm(wolf, owner, null) == Allegiance.Harm.OWN,
                    "the wolf may hurt its owner: " + Allegiance.harm(wolf, owner, null));
            // Harm is one-way here. The wolf to its owner gives OWN, which the damage guard in
            // CoreBonds refuses, while the owner to the wolf is allowed.
            helper.assertTrue(Allegiance.mayHarm(owner, wolf),
                    "the owner may not hurt their own wolf");
            // Targeting is checked on its own: the wolf may target the zombie but not its owner.
            helper.assertTrue(Allegiance.mayTarget(wolf, enemy)
                            && !Allegiance.mayTarget(wolf, owner),
                    "the wolf aims at the wrong one");

            // succeed is called inside the try, so the players are still present for every
            // assertion before it.
            helper.succeed();
        } finally {
            // This runs even when an assertion fails, so the placed players never stay in the
            // player list.
            leave(helper, owner, stranger);
        }
    }

    /** Teammates are trusted, a guest is an ally and not trusted, the answers
     *  agree on the UUID and the entity path, and friendly fire is off until
     *  the leader turns it on. */
    private static void teamMembers(GameTestHelper helper) {
        floor(helper);
        ServerPlayer leader = player(helper, "lead");
        ServerPlayer member = player(helper, "memb");
        ServerPlayer guest = player(helper, "gst");
        ServerPlayer stranger = player(helper, "strg");

        // The team store belongs to the server and outlives the test, which is why the team is
        // disbanded in the finally block.
        MinecraftServer server = helper.getLevel().getServer();
        Teams teams = Teams.get(server);
        // The value -1 means no team was made, so the finally block skips disbanding.
        int team = -1;
        try {
            // The random hex suffix, up to four digits, gives the team a different name on each
            // run.
            TeamResult made = teams.create(leader.getUUID(), leader.getGameProfile().name(),
                    "Bond Test " + Integer.toHexString(ThreadLocalRandom.current().nextInt(0x10000)),
                    0x3FD8B0);
            helper.assertTrue(made.ok(), "no team: " + made);
            // The team's id is taken from the creation result and used in every later team call.
            team = made.team();

            // Both joins go through invite and accept. The role given decides whether the member
            // ends up trusted or only allied.
            join(helper, teams, team, leader, member, TeamRole.MEMBER);
            join(helper, teams, team, leader, guest, TeamRole.GUEST);

            // members trust each other, a guest is only an ally
            helper.assertTrue(Allegiance.trusted(leader, member)
                            && Allegiance.relation(leader, member).kind().equals(Allegiance.TEAM_TRUSTED),
                    "the leader and a member are not trusted: "
                            + Allegiance.relation(leader, member));
            // A guest must come out allied but not trusted. That is the line between the GUEST and
            // MEMBER roles.
            helper.assertTrue(Allegiance.allied(leader, guest)
                            && !Allegiance.trusted(leader, guest),
                    "a guest is not just an ally: " + Allegiance.relation(leader, guest));
            helper.assertTrue(Allegiance.allied(member, guest)
                            && !Allegiance.trusted(member, guest),
                    "a member and a guest are not just allies");
            // The stranger has no team, so it must be allied with neither the leader nor the
            // guest.
            helper.assertTrue(!Allegiance.allied(leader, stranger)
                            && !Allegiance.allied(guest, stranger),
                    "a stranger is an ally");

            // the UUID answer names the same society
            helper.assertTrue(Allegiance.trusted(server, leader.getUUID(), member.getUUID())
                            && !Allegiance.allied(server, leader.getUUID(), stranger.getUUID()),
                    "the UUID answers differ from the entity answers");

            // a teammate's wolf is an ally, but not trusted
            Wolf wolf = helper.spawnWithNoFreeWill(EntityTypes.WOLF, new BlockPos(3, 1, 3));
            // The wolf is tamed to the member, not the leader. Its link to the leader can only
            // come through the member's team.
            wolf.tame(member);
            // Reaching the wolf through a teammate gives alliance, not trust.
            helper.assertTrue(Allegiance.allied(leader, wolf) && !Allegiance.trusted(leader, wolf),
                    "a teammate's wolf is not just an ally: "
                            + Allegiance.relation(leader, wolf));

            // friendly fire: off until the leader turns it on
            helper.assertTrue(!teams.team(team).orElseThrow().friendlyFire(),
                    "friendly fire is on by default");
            // With friendly fire off, the leader hitting a member gives ALLY. The damage guard
            // treats that as not allowed.
            helper.assertTrue(Allegiance.harm(leader, member, null) == Allegiance.Harm.ALLY,
                    "the leader may hurt a member: "
                            + Allegiance.harm(leader, member, null));

            // with friendly fire off, a teammate's blow does not land
            ServerLevel level = helper.getLevel();
            // The health before the blow is kept to compare with afterwards.
            float health = wolf.getHealth();
            // hurtServer goes through LivingIncomingDamageEvent, where CoreBonds.guard cancels the
            // blow when Allegiance.harm does not allow it.
            wolf.hurtServer(level, level.damageSources().playerAttack(leader), 2.0F);
            // A canceled blow leaves the health exactly as it was, so exact float equality holds.
            helper.assertTrue(wolf.getHealth() == health,
                    "the leader's blow landed on the member's wolf with friendly fire off");
            // a stranger's blow lands, which proves the veto above was friendly
            // fire and not a wolf that cannot be hurt
            wolf.hurtServer(level, level.damageSources().playerAttack(stranger), 2.0F);
            // The stranger's 2-point blow passes the guard and lowers the health below the saved
            // value.
            helper.assertTrue(wolf.getHealth() < health,
                    "a stranger's blow did not land on the wolf");

            // Only the leader switches friendly fire on. The next assertion shows a member is
            // refused.
            TeamResult on = teams.setFriendlyFire(leader.getUUID(), team, true);
            helper.assertTrue(on.ok() && teams.team(team).orElseThrow().friendlyFire(),
                    "friendly fire did not switch on: " + on);
            // The refusal is recognised by the result code not_allowed.
            helper.assertTrue(teams.setFriendlyFire(member.getUUID(), team, false).code()
                            .equals("not_allowed"),
                    "a member switched friendly fire");
            // Only the absence of ALLY is asserted, not which harm answer takes its place.
            helper.assertTrue(Allegiance.harm(leader, member, null)
                            != Allegiance.Harm.ALLY,
                    "friendly fire on, and the leader is still refused as an ally");

            helper.succeed();
        } finally {
            // The team is disbanded only if it was made, and before the players are removed.
            if (team >= 0) teams.disband(leader.getUUID(), team);
            leave(helper, leader, member, guest, stranger);
        }
    }

    /** A summon keeps its bond through a save and load, and a summon whose
     *  caster is gone is orphaned.
     *
     *  <p>The reload is {@code saveWithoutId} followed by
     *  {@code EntityType.create}. */
    private static void summonSurvivesReload(GameTestHelper helper) {
        floor(helper);
        ServerPlayer caster = player(helper, "caster");
        // This flag is set once the caster has left during the test, so the finally block does not
        // remove the caster again.
        boolean gone = false;
        try {
            ServerLevel level = helper.getLevel();

            Zombie summon = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(2, 1, 2));
            // This second zombie stays wild until it is given a bond to a master who is absent.
            Zombie stranger = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(5, 1, 5));
            // UNBOUND here also shows the zombie type is not tagged as summoned, since a tagged
            // type with no bond would come out ORPHANED.
            helper.assertTrue(Bonds.tie(summon) == Bonds.Tie.UNBOUND,
                    "an unbound zombie is " + Bonds.tie(summon));

            // Binding to an entity stores the caster's UUID, the kind id, the game time and the
            // caster's name.
            helper.assertTrue(Bonds.bind(summon, caster, BondKinds.SUMMON),
                    "the summon did not bind");
            // BOUND holds because the caster is found in the player list. isSummon is true through
            // the summon flag of the SUMMON kind.
            helper.assertTrue(Bonds.tie(summon) == Bonds.Tie.BOUND
                            && Bonds.isSummon(summon),
                    "the bound summon is " + Bonds.tie(summon));
            helper.assertTrue(Allegiance.allied(summon, caster)
                            && Allegiance.harm(summon, caster, null) == Allegiance.Harm.OWN,
                    "the summon is not its caster's ally, or may hurt them");
            helper.assertTrue(!Allegiance.allied(summon, stranger),
                    "the summon stands with a wild zombie");

            // save the entity and load it back as a new one
            TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                    level.registryAccess());
            // The attachment writes any bond that is not NONE, so the bond goes into this tag with
            // the rest of the entity.
            summon.saveWithoutId(out);
            CompoundTag saved = out.buildResult();

            // The LOAD reason builds a new zombie from the tag. It is not added to the level.
            Entity reborn = EntityType.create(EntityTypes.ZOMBIE,
                            TagValueInput.create(ProblemReporter.DISCARDING,
                                    level.registryAccess(), saved),
                            level, EntitySpawnReason.LOAD)
                    .orElse(null);
            helper.assertTrue(reborn != null, "the summon does not load back");

            // Bonds.of gives nothing for a NONE bond. Each stored field is then checked against
            // the caster.
            Bond bond = Bonds.of(reborn).orElse(null);
            helper.assertTrue(bond != null
                            && bond.master().equals(caster.getUUID())
                            && bond.kind().equals(BondKinds.SUMMON.id())
                            && bond.masterName().equals(caster.getGameProfile().name()),
                    "the bond did not come back whole: " + bond + " from " + saved);
            // The reloaded zombie still reports the test level, so its tie is resolved against the
            // caster who is still present.
            helper.assertTrue(Bonds.tie(reborn) == Bonds.Tie.BOUND
                            && Allegiance.allied(reborn, caster),
                    "the reloaded summon is not its caster's");

            // the chain: a summon of the summon serves the caster, and nothing
            // may ever bind into its own service
            Zombie grandchild = helper.spawnWithNoFreeWill(EntityTypes.ZOMBIE, new BlockPos(4, 1, 2));
            // The grandchild's master is the summon itself, so its chain runs grandchild, then
            // summon, then caster.
            helper.assertTrue(Bonds.bind(grandchild, summon, BondKinds.SUMMON),
                    "a summon's summon did not bind");
            // principal follows that chain to its end and reaches the caster.
            helper.assertTrue(Allegiance.principal(grandchild).id().equals(caster.getUUID()),
                    "a summon's summon does not serve the caster");
            // The chain from the grandchild contains the summon's UUID as a master, so bind finds
            // the loop and refuses.
            helper.assertTrue(!Bonds.bind(summon, grandchild, BondKinds.SUMMON),
                    "a loop was allowed");

            // a creature whose master is not here is away
            Bonds.bind(stranger, UUID.randomUUID(), "Nobody", BondKinds.SUBORDINATE);
            // The random UUID matches no player or entity, and SUBORDINATE is not a summon kind,
            // so tie gives AWAY and not ORPHANED.
            helper.assertTrue(Bonds.tie(stranger) == Bonds.Tie.AWAY,
                    "a named creature of someone absent is " + Bonds.tie(stranger));

            // the caster leaves: the summon is orphaned; a released creature is unbound
            leave(helper, caster);
            // Set right after leaving, so the finally block will not try again.
            gone = true;
            // The caster is gone from the player list, and SUMMON is a summon kind, so tie gives
            // ORPHANED.
            helper.assertTrue(Bonds.tie(summon) == Bonds.Tie.ORPHANED
                            && Bonds.orphaned(summon),
                    "the summon of a caster who left is " + Bonds.tie(summon));
            // release returns true because bond data was there. The untagged zombie then reads as
            // UNBOUND.
            helper.assertTrue(Bonds.release(stranger)
                            && Bonds.tie(stranger) == Bonds.Tie.UNBOUND,
                    "a released creature is still bound");

            helper.succeed();
        } finally {
            // This runs only if the test stopped before the caster left.
            if (!gone) leave(helper, caster);
        }
    }

    // --- setup ---------------------------------------------------------------------------

    private static void join(GameTestHelper helper, Teams teams, int team,
                             ServerPlayer by, ServerPlayer who, TeamRole role) {
        // The same wall-clock time is passed to both invite and accept.
        TeamResult invited = teams.invite(by.getUUID(), team, who.getUUID(),
                who.getGameProfile().name(), role, System.currentTimeMillis());
        // A refused invite fails the test here, before the accept is tried.
        helper.assertTrue(invited.ok(), "invite refused: " + invited);
        TeamResult joined = teams.accept(who.getUUID(), who.getGameProfile().name(), team,
                System.currentTimeMillis());
        helper.assertTrue(joined.ok(), "join refused: " + joined);
    }

    /**
     * The floor is a 7 by 7 patch of stone at relative y 0. It covers every spawn position from 2
     * to 5 and the players' spot at 3.5.
     */
    private static void floor(GameTestHelper helper) {
        for (int x = 0; x <= 6; x++) {
            for (int z = 0; z <= 6; z++) {
                helper.setBlock(x, 0, z, Blocks.STONE);
            }
        }
    }

    /** A real placed player. */
    private static ServerPlayer player(GameTestHelper helper, String prefix) {
        MinecraftServer server = helper.getLevel().getServer();
        // a random hex suffix; the name is cut to at most 16 characters
        String name = prefix + Integer.toHexString(ThreadLocalRandom.current().nextInt(4096, 0xFFFF));
        // The suffix is drawn from 4096 up to but not including 0xFFFF, so it is always four hex
        // digits. For example, caster followed by a1f3 is 10 characters and is not cut. Any name
        // past 16 characters is cut to 16.
        GameProfile profile = new GameProfile(UUID.randomUUID(),
                name.substring(0, Math.min(16, name.length())));
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        // The player is built from the cookie's profile and client settings, so it matches what
        // placeNewPlayer is given.
        ServerPlayer fake = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(),
                cookie.clientInformation());
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        // The embedded channel gives the connection a channel without a socket, so placeNewPlayer
        // can send to it.
        new EmbeddedChannel(connection);
        // Placing the player puts it in the player list, which is where Bonds.find and leave look
        // players up by UUID.
        server.getPlayerList().placeNewPlayer(connection, fake, cookie);
        // The player is moved after placing, to the middle of the floor in the test's own
        // coordinates.
        fake.setPos(helper.absoluteVec(new Vec3(3.5D, 1D, 3.5D)));
        // Survival is set on every player, whatever game mode the placing gave.
        fake.setGameMode(GameType.SURVIVAL);
        return fake;
    }

    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        MinecraftServer server = helper.getLevel().getServer();
        for (ServerPlayer player : players) {
            // The player is removed only while the list holds this exact object for its UUID. A
            // second call, or a player already removed, does nothing.
            if (server.getPlayerList().getPlayer(player.getUUID()) == player) {
                server.getPlayerList().remove(player);
            }
        }
    }
}
