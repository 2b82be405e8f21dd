// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what this project calls.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** A server with its levels (an overworld from the start), its players and its commands; runs everything on the caller's thread. */
public class MinecraftServer implements CommandSource {
    private final net.minecraft.world.TickRateManager serverTickRateManager = new net.minecraft.world.TickRateManager();
    public net.minecraft.world.TickRateManager tickRateManager() { return serverTickRateManager; }
    /** Runs a task meant for the server thread; the stand-in runs it at once. */
    public void schedule(TickTask task) {
        task.run();
    }
    /** Where the world keeps {@code resource}: the stand-in world lives in a temporary folder. */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) { return java.nio.file.Path.of(System.getProperty("java.io.tmpdir"), "melnevex-world").resolve(resource.id()); }
    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();

    public net.minecraft.world.clock.ServerClockManager clockManager() { return clockManager; }
    /** Where players respawn when they have no respawn point of their own: the overworld's spawn. */
    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() {
        return overworld().getRespawnData();
    }
    public net.minecraft.server.ReloadableServerRegistries.Holder reloadableRegistries() { return new net.minecraft.server.ReloadableServerRegistries.Holder(); }
    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() { return recipeManager; }
    /** World-wide saved data, kept with the overworld's. */
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() {
        return overworld().getDataStorage();
    }
    private final net.minecraft.world.level.levelgen.WorldGenSettings worldGenSettings =
            new net.minecraft.world.level.levelgen.WorldGenSettings(new net.minecraft.world.level.levelgen.WorldOptions(0L));

    public net.minecraft.world.level.levelgen.WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }
    private final net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData() {
        private final net.minecraft.world.level.storage.ServerLevelData overworldData = new net.minecraft.world.level.storage.ServerLevelData() {
        };

        @Override
        public net.minecraft.world.level.storage.ServerLevelData overworldData() {
            return overworldData;
        }

        @Override
        public boolean isDebugWorld() {
            return false;
        }
    };

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return worldData;
    }
    /** The level list changed; the stand-in has no cached copy of it to refresh. */
    public void markWorldsDirty() {
    }
    public int getAbsoluteMaxWorldSize() {
        return 29_999_984;
    }
    private final net.minecraft.core.RegistryAccess.Frozen registryAccess = new net.minecraft.core.RegistryAccess.Frozen();

    public net.minecraft.core.RegistryAccess registryAccess() {
        return registryAccess;
    }
    /** Where this world is saved. */
    public final net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess storageSource =
            new net.minecraft.world.level.storage.LevelStorageSource.LevelStorageAccess();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private int tickCount;

    public MinecraftServer() {
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        playerList = new PlayerList(this);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    /** The server's level map (NeoForge adds this accessor); adding to it adds a level. */
    public Map<ResourceKey<Level>, ServerLevel> forgeGetWorldMap() {
        return levels;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isSameThread() {
        // Always true in this stub; vanilla answers true only on the server thread.
        return true;
    }

    public void execute(Runnable task) {
        // Runs at once on any thread; vanilla queues the task when called off the server thread.
        task.run();
    }

    public CompletableFuture<Void> submit(Runnable task) {
        // Runs the task before returning, on any thread; vanilla can queue it for the server
        // thread instead.
        task.run();
        return CompletableFuture.completedFuture(null);
    }

    /** One server tick: ServerTickEvent.Pre, every level's tick, ServerTickEvent.Post. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        // A copy: a level made during the tick (from a block entity's tick) is ticked from the next.
        for (ServerLevel level : java.util.List.copyOf(levels.values())) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            // Every entity of the level ticks; the server's players count and run their own ticks below, between their tick events.
            for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                if (entity.isRemoved()) {
                    continue;
                }
                boolean listed = entity instanceof net.minecraft.server.level.ServerPlayer player && playerList.getPlayers().contains(player);
                if (!listed) {
                    entity.tickCount++;
                }
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Pre(entity));
                if (!listed) {
                    entity.tick();
                }
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.EntityTickEvent.Post(entity));
            }
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.LevelTickEvent.Post(hasTimeLeft, level));
        }
        for (net.minecraft.server.level.ServerPlayer player : playerList.getPlayers()) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(player));
            player.tickCount++;
            player.doTick();
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
    }

    /** The console's source: full permissions, feedback printed to standard output. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Vec3.ZERO, overworld(), 4, "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
    }
}
