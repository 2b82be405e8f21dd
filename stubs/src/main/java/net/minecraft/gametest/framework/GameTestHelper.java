// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper: only what this project calls.
package net.minecraft.gametest.framework;

/**
 * Drives a test by itself from NeoForge's server-tick event bus, which each helper joins as it is
 * made, counting its own ticks from zero; in Minecraft the test runner ticks each helper instead.
 * Relative positions are offset from the origin passed in. A test stops being ticked once it has
 * succeeded or recorded a failure, or when end is called.
 */
public class GameTestHelper {
    public void useBlock(net.minecraft.core.BlockPos relative, net.minecraft.world.entity.player.Player player) { net.minecraft.core.BlockPos at = absolutePos(relative); net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(net.minecraft.world.phys.Vec3.atCenterOf(at), net.minecraft.core.Direction.UP, at, false); ((net.minecraft.server.level.ServerPlayer) player).gameMode.useItemOn((net.minecraft.server.level.ServerPlayer) player, getLevel(), player.getMainHandItem(), net.minecraft.world.InteractionHand.MAIN_HAND, hit); }
    public <T extends net.minecraft.world.level.block.entity.BlockEntity> T getBlockEntity(net.minecraft.core.BlockPos relative, Class<T> type) { net.minecraft.world.level.block.entity.BlockEntity be = getLevel().getBlockEntity(absolutePos(relative)); if (!type.isInstance(be)) throw new IllegalStateException("expected a " + type.getSimpleName() + " at " + relative + ", found " + be); return type.cast(be); }
    private final java.util.List<Runnable> beforeEnd = new java.util.ArrayList<>();
    private final java.util.List<Runnable> successChecks = new java.util.ArrayList<>();
    private long tick;
    public void setBlock(net.minecraft.core.BlockPos relative, net.minecraft.world.level.block.state.BlockState state) { level.setBlockAndUpdate(absolutePos(relative), state); }
    public void setBlock(net.minecraft.core.BlockPos relative, net.minecraft.world.level.block.Block block) { setBlock(relative, block.defaultBlockState()); }
    public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos relative) { return level.getBlockState(absolutePos(relative)); }
    public net.minecraft.core.BlockPos relativePos(net.minecraft.core.BlockPos absolute) { return absolute.offset(-origin.getX(), -origin.getY(), -origin.getZ()); }
    public net.minecraft.world.phys.Vec3 relativeVec(net.minecraft.world.phys.Vec3 absolute) { return new net.minecraft.world.phys.Vec3(absolute.x - origin.getX(), absolute.y - origin.getY(), absolute.z - origin.getZ()); }
    public long getTick() { return tick; }
    /** Sets the level's clock, as the time command does. */
    public void setTime(long time) { level.setDayTime(time); }
    /** The test's sequences, whose steps run as the server ticks. */
    private final java.util.List<GameTestSequence> sequences = new java.util.ArrayList<>();
    public GameTestSequence startSequence() { GameTestSequence sequence = new GameTestSequence(this); sequences.add(sequence); return sequence; }
    public void succeedWhen(Runnable assertion) { successChecks.add(assertion); }
    public void runBeforeTestEnd(Runnable work) { beforeEnd.add(work); }
    public <E extends net.minecraft.world.entity.Entity> E spawn(net.minecraft.world.entity.EntityType<E> type, net.minecraft.core.BlockPos relative) { net.minecraft.core.BlockPos at = absolutePos(relative); return spawn(type, new net.minecraft.world.phys.Vec3(relative.getX() + 0.5, relative.getY(), relative.getZ() + 0.5)); }
    public <E extends net.minecraft.world.entity.Entity> E spawn(net.minecraft.world.entity.EntityType<E> type, net.minecraft.world.phys.Vec3 relative) { E entity = type.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT); if (entity == null) throw new IllegalStateException("no " + type.getDescriptionId() + " to spawn"); entity.setPos(absoluteVec(relative)); level.addFreshEntity(entity); return entity; }
    public net.minecraft.server.level.ServerPlayer makeMockServerPlayerInLevel() { net.minecraft.server.level.ServerPlayer player = new net.minecraft.server.level.ServerPlayer(level.getServer(), level, new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "test-mock-player"), net.minecraft.server.level.ClientInformation.createDefault()); player.setPos(absoluteVec(new net.minecraft.world.phys.Vec3(0.5, 1, 0.5))); player.setGameMode(net.minecraft.world.level.GameType.CREATIVE); level.addFreshEntity(player); return player; }
    /**
     * Here the player is a server player added to the level, unlike Minecraft, whose mock player
     * is a plain Player kept out of the level.
     */
    public net.minecraft.world.entity.player.Player makeMockPlayer(net.minecraft.world.level.GameType gameType) { net.minecraft.server.level.ServerPlayer player = makeMockServerPlayerInLevel(); player.setGameMode(gameType); return player; }
    public void setBlock(int x, int y, int z, net.minecraft.world.level.block.Block block) {
        level.setBlockAndUpdate(absolutePos(new net.minecraft.core.BlockPos(x, y, z)), block.defaultBlockState());
    }
    /**
     * Both overloads leave the mob its AI in this stub, unlike Minecraft, whose version removes
     * the mob's free will after spawning it.
     */
    public <E extends net.minecraft.world.entity.Mob> E spawnWithNoFreeWill(net.minecraft.world.entity.EntityType<E> type, net.minecraft.world.phys.Vec3 relative) {
        E mob = type.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        net.minecraft.world.phys.Vec3 at = absoluteVec(relative);
        mob.setPos(at.x, at.y, at.z);
        level.addFreshEntity(mob);
        return mob;
    }
    public <E extends net.minecraft.world.entity.Mob> E spawnWithNoFreeWill(net.minecraft.world.entity.EntityType<E> type, net.minecraft.core.BlockPos relative) {
        E mob = type.create(level, net.minecraft.world.entity.EntitySpawnReason.EVENT);
        net.minecraft.core.BlockPos at = absolutePos(relative);
        mob.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(mob);
        return mob;
    }
    private final net.minecraft.server.level.ServerLevel level;
    private final net.minecraft.core.BlockPos origin;
    private final java.util.List<Runnable> everyTick = new java.util.ArrayList<>();
    private final java.util.List<java.util.Map.Entry<Long, Runnable>> delayed = new java.util.ArrayList<>();
    private boolean done;

    public GameTestHelper(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }
    public net.minecraft.server.level.ServerLevel getLevel() { return level; }
    public net.minecraft.core.BlockPos absolutePos(net.minecraft.core.BlockPos relative) { return origin.offset(relative); }
    public net.minecraft.world.phys.Vec3 absoluteVec(net.minecraft.world.phys.Vec3 relative) {
        return new net.minecraft.world.phys.Vec3(origin.getX() + relative.x, origin.getY() + relative.y, origin.getZ() + relative.z);
    }
    /** The test's box: eight blocks from the origin each way. */
    public net.minecraft.world.phys.AABB getBounds() {
        return new net.minecraft.world.phys.AABB(origin.getX(), origin.getY(), origin.getZ(), origin.getX() + 8, origin.getY() + 8, origin.getZ() + 8);
    }
    public void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    /**
     * Failed checks throw AssertionError here, where Minecraft throws its own assertion exception.
     * The success checks and wait steps catch only AssertionError, so only that kind of throw
     * means "not yet"; any other throw fails the test.
     */
    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
    public void fail(String message) { throw new AssertionError(message); }
    public RuntimeException assertionException(net.minecraft.network.chat.Component message) {
        return new IllegalStateException(message.getString());
    }
    public void succeed() { done = true; }
    public void onEachTick(Runnable work) { everyTick.add(work); }
    public void runAfterDelay(long ticks, Runnable work) { delayed.add(java.util.Map.entry(tick + ticks, work)); }
    /** What failed the test, or null. */
    private Throwable failure;
    /**
     * The test runs on as the server ticks, as the host's runner runs it: the work due, each tick's work, its sequences' steps, then the success checks (one that does not hold yet waits); a throw fails it.
     * An ended test (succeeded or failed) leaves the bus.
     */
    private final java.util.function.Consumer<net.neoforged.neoforge.event.tick.ServerTickEvent.Post> step = event -> {
        if (done || failure != null) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(this.step);
            return;
        }
        if (event.getServer() != getLevel().getServer()) return;
        try {
            tick++;
            for (var due : java.util.List.copyOf(delayed)) if (due.getKey() == tick) due.getValue().run();
            for (Runnable work : java.util.List.copyOf(everyTick)) work.run();
            for (GameTestSequence sequence : java.util.List.copyOf(sequences)) sequence.tick(tick);
            try { successChecks.forEach(Runnable::run); done |= !successChecks.isEmpty(); } catch (AssertionError notYet) { }
        } catch (Throwable e) { failure = e; }
    };
    { net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.event.tick.ServerTickEvent.Post.class, step); }
    /** Ends the test as its runner does at the end (passed, failed or out of time): it leaves the bus and the work kept for its end runs once. */
    public void end() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.unregister(this.step);
        java.util.List<Runnable> work = java.util.List.copyOf(beforeEnd);
        beforeEnd.clear();
        work.forEach(Runnable::run);
    }
    /** Whether the test has succeeded. */
    public boolean isDone() { return done; }
    /** What failed the test, or null. */
    public Throwable failure() { return failure; }
}
