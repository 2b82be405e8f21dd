package com.melnevex.environment.weather.server;

import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.environment.mixin.weather.ServerLevelWeatherAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityStruckByLightningEvent;

/**
 * Lightning strikes that follow the storms: each chunk's thunder
 * intensity feeds a strike rate, with a short warned delay over a
 * player.
 */
public final class WeatherLightning {

    public static final String TAG = "melnevex_environment.weather_bolt";

    /** Strike chance per chunk tick at full thunder, scaled by squared intensity. */
    public static final double RATE = 5e-5;
    public static final int WARN_MIN = 40;
    public static final int WARN_MAX = 60;
    /** A warned strike leaves the player on this much health. */
    public static final float FLOOR = 2.0F;

    /** One pending strike: where, and how many server ticks to launch. */
    static final class Warning {
        final UUID player;
        final BlockPos aim;
        int ticks;

        Warning(UUID player, BlockPos aim, int ticks) {
            this.player = player;
            this.aim = aim;
            this.ticks = ticks;
        }
    }

    private WeatherLightning() {
    }

    /** Rolls a strike for one loaded chunk. */
    public static void tickChunk(ServerLevel level, PlanetWeather planet, LevelChunk chunk) {
        var pos = chunk.getPos();
        int x0 = pos.getMinBlockX();
        int z0 = pos.getMinBlockZ();
        float thunder = planet.columns().chunkThunder(x0, z0);
        if (thunder < 0.2F) {
            return;
        }
        // Odds grow with the square of intensity: at thunder 0.5 the chance is a quarter of RATE.
        if (level.getRandom().nextDouble() >= RATE * thunder * thunder) {
            return;
        }
        WeatherRules.Lightning mode = WeatherRules.lightning(level);
        BlockPos random = level.getBlockRandomPos(x0, 0, z0, 15);
        // Under NEVER players are left out of the targeting so a harmless bolt lands beside them.
        var target = target(level, random, mode != WeatherRules.Lightning.NEVER);
        if (!level.isRainingAt(target)) {
            // The rain check is made at the chosen target, which can lie off the rolled column
            // after a rod or entity is picked.
            return; // no rain at the strike point
        }
        if (mode == WeatherRules.Lightning.WARNED) {
            var player = playerAt(level, target);
            if (player != null) {
                // The warning keeps the rolled column, not the player's spot, and the target is
                // chosen again when it fires.
                warn(level, planet, player, random);
                return;
            }
        }
        // Only a bolt that rolls the skeleton-horse trap is made visual-only.
        strike(level, target, mode, trap(level, target));
    }

    /** Queues a strike on a player unless one is already pending for them. */
    static void warn(ServerLevel level, PlanetWeather planet, ServerPlayer player, BlockPos aim) {
        // One pending strike per player, so a storm cannot stack warnings on the same person.
        for (var w : planet.warnings) {
            if (w.player.equals(player.getUUID())) {
                return;
            }
        }
        planet.warnings.add(new Warning(player.getUUID(), aim,
                WARN_MIN + level.getRandom().nextInt(WARN_MAX - WARN_MIN + 1)));
        player.sendOverlayMessage(
                Component.translatable("message.melnevex_environment.lightning_warning"));
    }

    /** Walks one planet's warnings, counting down and launching. */
    public static void tick(ServerLevel level, PlanetWeather planet) {
        if (planet.warnings.isEmpty()) {
            return;
        }
        List<Warning> done = new ArrayList<>();
        for (var w : planet.warnings) {
            var entity = level.getEntity(w.player);
            if (!(entity instanceof ServerPlayer player) || player.level() != level) {
                done.add(w); // logged off or crossed dimensions: stand down
                continue;
            }
            // Sparks and a beacon hum mark the pending strike.
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    4, 0.4, 0.8, 0.4, 0.05);
            // The hum plays on every tenth count, checked before the decrement, so the first one
            // sounds only if the delay starts on a multiple of ten.
            if (w.ticks % 10 == 0) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.WEATHER, 0.6F, 1.8F);
            }
            // The mode and target are read again at launch, so a rule change or a moved rod during
            // the countdown takes effect.
            if (--w.ticks > 0) {
                continue;
            }
            done.add(w);
            WeatherRules.Lightning mode = WeatherRules.lightning(level);
            var target = target(level, w.aim, mode != WeatherRules.Lightning.NEVER);
            strike(level, target, mode, trap(level, target));
        }
        // Finished warnings are gathered and removed after the loop so the list is not changed
        // mid-iteration.
        planet.warnings.removeAll(done);
    }

    /** Creates a storm bolt at {@code pos} and adds it to the level. */
    public static LightningBolt strike(ServerLevel level, BlockPos pos, WeatherRules.Lightning mode,
            boolean visualOnly) {
        var bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
        if (bolt == null) {
            return null;
        }
        bolt.snapTo(Vec3.atBottomCenterOf(pos));
        bolt.setVisualOnly(visualOnly);
        // Untagged bolts fail the weather check, so onStruck leaves their damage to vanilla.
        if (mode != WeatherRules.Lightning.VANILLA) { // untagged bolts are left to vanilla
            bolt.addTag(TAG);
        }
        level.addFreshEntity(bolt);
        return bolt;
    }

    public static boolean weather(LightningBolt bolt) {
        return bolt.entityTags().contains(TAG);
    }

    /** Rolls the skeleton-horse trap and spawns the horse on success. */
    private static boolean trap(ServerLevel level, BlockPos pos) {
        var difficulty = level.getCurrentDifficultyAt(pos);
        // Chance is effective difficulty as a percent per strike; a bolt onto a lightning rod
        // never sets a trap.
        boolean roll = level.getGameRules().get(GameRules.SPAWN_MOBS)
                && level.getRandom().nextDouble() < difficulty.getEffectiveDifficulty() * 0.01
                && !level.getBlockState(pos.below()).is(BlockTags.LIGHTNING_RODS);
        if (!roll) {
            return false;
        }
        var horse = EntityTypes.SKELETON_HORSE.create(level, EntitySpawnReason.EVENT);
        if (horse == null) {
            return false;
        }
        horse.setTrap(true);
        horse.setAge(0);
        // The horse is placed at the block's corner, not its centre.
        horse.setPos(pos.getX(), pos.getY(), pos.getZ());
        level.addFreshEntity(horse);
        return true;
    }

    /**
     * Where a bolt lands: a lightning rod if one is in reach, an
     * exposed living thing around the aimed column, else the column top.
     */
    static BlockPos target(ServerLevel level, BlockPos aim, boolean players) {
        BlockPos center = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, aim);
        Optional<BlockPos> rod =
                ((ServerLevelWeatherAccess) level).melnevex$findLightningRod(center);
        if (rod.isPresent()) {
            return rod.get();
        }
        AABB search = AABB.encapsulatingFullBlocks(center, center.atY(level.getMaxY() + 1))
                .inflate(3.0);
        List<LivingEntity> exposed = level.getEntitiesOfClass(LivingEntity.class, search,
                e -> e.isAlive()
                        && level.canSeeSky(e.blockPosition())
                        && (players || !(e instanceof Player))
                        && !e.isSpectator());
        if (!exposed.isEmpty()) {
            return exposed.get(level.getRandom().nextInt(exposed.size())).blockPosition();
        }
        // An empty column's heightmap sits one below the minimum Y; the bolt is raised two blocks
        // to stay in the world.
        return center.getY() == level.getMinY() - 1 ? center.above(2) : center;
    }

    private static ServerPlayer playerAt(ServerLevel level, BlockPos pos) {
        // Only a player whose block position equals the target exactly counts.
        for (var player : level.getPlayers(p -> p.blockPosition().equals(pos))) {
            if (!player.isCreative() && !player.isSpectator()) {
                return player;
            }
        }
        return null;
    }

    /** The bolt's damage, lowered so health can rest at {@link #FLOOR}. */
    public static float warnedDamage(float boltDamage, float health) {
        // Health 5 and a 5-point bolt give 3; health at or below FLOOR gives 0, never negative.
        return Math.max(0.0F, Math.min(boltDamage, health - FLOOR));
    }

    /** {@code EntityStruckByLightningEvent}, filtered to weather bolts. */
    public static void onStruck(EntityStruckByLightningEvent event) {
        var bolt = event.getLightning();
        if (!weather(bolt) || !(bolt.level() instanceof ServerLevel level)) {
            return;
        }
        var entity = event.getEntity();
        WeatherRules.Lightning mode = WeatherRules.lightning(level);
        if (entity instanceof Creeper && mode != WeatherRules.Lightning.NEVER) {
            // Returning before cancel lets the event run its default effect on creepers.
            return; // creepers still get charged
        }
        // Cancelled for every other entity; damage below is applied by hand, so non-enemy,
        // non-player mobs take none.
        event.setCanceled(true);
        if (mode == WeatherRules.Lightning.NEVER || !(entity instanceof LivingEntity living)) {
            return;
        }
        if (entity instanceof Player player) {
            if (level.getGameRules().get(CoreEnvironment.REALISTIC_ENVIRONMENT)) {
                // With the realistic rule a player gets the full bolt even in WARNED mode.
                entity.thunderHit(level, bolt); // full vanilla bolt effects
            } else {
                float damage = warnedDamage(bolt.getDamage(), player.getHealth());
                if (damage > 0.0F) {
                    player.hurtServer(level, level.damageSources().lightningBolt(), damage);
                }
            }
        } else if (entity instanceof Enemy) {
            living.hurtServer(level, level.damageSources().lightningBolt(), bolt.getDamage());
        }
    }
}
