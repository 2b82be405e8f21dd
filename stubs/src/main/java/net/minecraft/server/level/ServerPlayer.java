// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    /** Lies down in the bed at {@code pos} when its rule allows sleeping now. */
    public com.mojang.datafixers.util.Either<BedSleepingProblem, net.minecraft.util.Unit> startSleepInBed(
            net.minecraft.world.level.block.AbstractBedBlock block, net.minecraft.world.level.block.state.BlockState state,
            net.minecraft.world.attribute.BedRule rule, net.minecraft.core.BlockPos pos) {
        boolean may = rule.canSleep(level());
        // The bed sets spawn when its rule lets it now, even where sleep is refused.
        net.minecraft.world.attribute.BedRule.Rule spawn = rule.canSetSpawn();
        if (spawn == net.minecraft.world.attribute.BedRule.Rule.ALWAYS || spawn == net.minecraft.world.attribute.BedRule.Rule.WHEN_DARK && level().getSkyDarken() >= 4) {
            respawnConfig = new RespawnConfig(net.minecraft.world.level.storage.LevelData.RespawnData.of(level().dimension(), pos, getYRot(), 0.0F), false);
        }
        if (!may) {
            return com.mojang.datafixers.util.Either.left(rule.canSleep() == net.minecraft.world.attribute.BedRule.Rule.NEVER
                    ? BedSleepingProblem.NOT_POSSIBLE_HERE : BedSleepingProblem.NOT_POSSIBLE_NOW);
        }
        startSleeping(pos);
        sleepCounter = 0;
        if (!level().canSleepThroughNights()) {
            displayClientMessage(Component.translatable("sleep.not_possible"), true);
        }
        return com.mojang.datafixers.util.Either.right(net.minecraft.util.Unit.INSTANCE);
    }
    private net.minecraft.world.entity.player.Input lastClientInput = net.minecraft.world.entity.player.Input.EMPTY;
    public net.minecraft.world.entity.player.Input getLastClientInput() { return lastClientInput; }
    /**
     * The filtered flag is ignored, and the content arrives as a plain system message, unlike the
     * game's player chat packet.
     */
    public void sendChatMessage(net.minecraft.network.chat.OutgoingChatMessage message, boolean filtered, net.minecraft.network.chat.ChatType.Bound type) { sendSystemMessage(type.decorate(message.content())); }
    public void resetStat(net.minecraft.stats.Stat<?> stat) { getStats().setValue(this, stat, 0); }
    private ChunkTrackingView chunkTrackingView = ChunkTrackingView.EMPTY;

    /** The chunks the player's client is sent; the stand-in's player watches none until one is set. */
    public ChunkTrackingView getChunkTrackingView() {
        return chunkTrackingView;
    }

    public void setChunkTrackingView(ChunkTrackingView view) {
        this.chunkTrackingView = view;
    }
    public net.minecraft.core.RegistryAccess registryAccess() {
        return level().getServer().registryAccess();
    }
    private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();
    public net.minecraft.stats.ServerStatsCounter getStats() { return stats; }
    public boolean shouldFilterMessageTo(ServerPlayer other) { return false; }
    /** A player's own respawn point: where, and whether it was forced. */
    public record RespawnConfig(net.minecraft.world.level.storage.LevelData.RespawnData respawnData, boolean forced) {
    }
    private RespawnConfig respawnConfig;
    /** The player's own respawn point, or {@code null} for the world spawn. */
    public RespawnConfig getRespawnConfig() { return respawnConfig; }
    /** Where the player would respawn: their own point while its level and bed stand, else the world spawn. */
    public net.minecraft.world.level.portal.TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge,
            net.minecraft.world.level.portal.TeleportTransition.PostTeleportTransition post) {
        net.minecraft.world.level.storage.LevelData.RespawnData data = null;
        ServerLevel home = null;
        if (respawnConfig != null) {
            data = respawnConfig.respawnData();
            home = level().getServer().getLevel(data.dimension());
            if (home != null && !respawnConfig.forced()
                    && !(home.getBlockState(data.pos()).getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock)) home = null;
        }
        if (home == null) {
            home = level().getServer().overworld();
            data = home.getRespawnData();
        }
        return new net.minecraft.world.level.portal.TeleportTransition(home, net.minecraft.world.phys.Vec3.atBottomCenterOf(data.pos()),
                net.minecraft.world.phys.Vec3.ZERO, data.yaw(), 0.0F, post);
    }
    /** One tick of the player, as the connection runs it. */
    public void doTick() { tick(); }
    /** Getting up posts PlayerWakeUpEvent while still lying down, then leaves the bed. */
    @Override
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        super.stopSleepInBed(wakeImmediately, updateLevel);
    }
    /** A hit that lands wakes a sleeping player at once. */
    @Override
    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && isSleeping()) stopSleepInBed(true, true);
        return hurt;
    }
    public ServerPlayerGameMode gameMode() { return gameMode; }
    /** Whether the player's connection has closed; a stand-in player stays until removed. */
    public boolean hasDisconnected() {
        return false;
    }
    /** The player's connection, given when the player is placed on the server; null before. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection;
    /** The effect's change reaches the player's client: the effect as it now is, or its removal. */
    @Override
    protected void onEffectsChanged(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) {
        if (connection != null) {
            connection.send(hasEffect(effect) ? new net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket(getId(), getEffect(effect))
                : new net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket(getId(), effect));
        }
    }
    /** The player's game mode object, as the real player's public field. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public boolean setGameMode(net.minecraft.world.level.GameType mode) {
        boolean changed = mode != gameMode.getGameModeForPlayer();
        gameMode.setGameModeForPlayer(mode);
        return changed;
    }
    @Override
    public boolean isCreative() { return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.CREATIVE; }
    @Override
    public boolean isSpectator() { return gameMode.getGameModeForPlayer() == net.minecraft.world.level.GameType.SPECTATOR; }
    public void sendOverlayMessage(net.minecraft.network.chat.Component message) { sendSystemMessage(message); }
    private int containerCounter;

    /** Makes the provider's menu the player's open one, and sends its client what that needs to open it too. */
    @Override
    public void openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        containerCounter = containerCounter % 100 + 1;
        net.minecraft.world.inventory.AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return;
        containerMenu = menu;
        if (connection != null) {
            net.minecraft.network.RegistryFriendlyByteBuf data = new net.minecraft.network.RegistryFriendlyByteBuf(io.netty.buffer.Unpooled.buffer(),
                    registryAccess(), net.neoforged.neoforge.network.connection.ConnectionType.NEOFORGE);
            extraData.accept(data);
            byte[] bytes = new byte[data.readableBytes()];
            data.readBytes(bytes);
            connection.send(new net.neoforged.neoforge.network.payload.AdvancedOpenScreenPayload(menu.containerId, menu.getType(), provider.getDisplayName(), bytes));
        }
    }
    /** Closes the open menu as its client asked: the menu is told it is removed, then the player is back on its own. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        closeContainer();
    }
    private MinecraftServer server;
    private ClientInformation clientInformation;
    private final List<Component> received = new ArrayList<>();
    private int permissionLevel;

    protected ServerPlayer() {
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
    }

    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /** Chat sent to this player; the stand-in keeps it so the launcher can print it. */
    @Override
    public void sendSystemMessage(Component message) {
        synchronized (received) {
            received.add(message);
        }
    }

    /** Takes and clears what was sent to this player. */
    public List<Component> drainMessages() {
        synchronized (received) {
            List<Component> out = List.copyOf(received);
            received.clear();
            return out;
        }
    }

    public void setPermissionLevel(int level) {
        this.permissionLevel = level;
    }

    public CommandSourceStack createCommandSourceStack() {
        // The permission is whatever setPermissionLevel last set (0 until then). The game takes it
        // from the server's operator list.
        return new CommandSourceStack(this, position(), level(), permissionLevel, getName().getString(), getName(), server, this);
    }
}
