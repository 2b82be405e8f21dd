/*
 * Checks the adventure creatures and the Backrooms chunk generator against a server started
 * through the launcher. Before each test, the level and player fields are read from a
 * Launcher.start(false) call, and the spawn helper places entities in that level. Most tests act
 * on entities directly and assert the outcome. Two instead hand a named game test and a distant
 * origin to GameTestRun. The generator test builds a single chunk by hand. Several tests undo
 * their changes to the player or the world at their end.
 */
package com.melnevex.adventure.creature.mob;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.GameTestRun;
import com.melnevex.adventure.backrooms.BackroomsContent;
import com.melnevex.adventure.creature.CreatureItems;
import com.melnevex.adventure.creature.Creatures;
import com.melnevex.adventure.dim.BackroomsChunkGenerator;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The adventure creatures and the Backrooms generator, in the level of the launcher's server. */
class AdventureCreatureLauncherTest {

    /**
     * Set anew before each test, so no test reads values left by an earlier one.
     */
    private ServerLevel level;
    private ServerPlayer player;

    @BeforeEach
    void start() {
        Launcher launcher = Launcher.start(false);
        level = launcher.server().overworld();
        player = launcher.player();
    }

    /**
     * Creates the entity in the test level, puts it at the exact coordinates and adds it. The .5
     * offsets callers pass put it in the middle of a block.
     */
    private <T extends Entity> T spawn(EntityType<T> type, double x, double y, double z) {
        T entity = type.create(level);
        entity.setPos(x, y, z);
        level.addFreshEntity(entity);
        return entity;
    }

    /** The first commit's blobfish test, run as the server ticks: out of the deep, its own step decompresses it. */
    @Test
    void aBlobfishDecompressesAtTheSurface() {
        // The creature's behaviour runs as a registered game test while the server ticks, at its
        // own origin far from the spots the other tests use.
        GameTestRun.run(Launcher.start(false), "melnevex_adventure:blobfish_decompresses", new BlockPos(48200, 100, 47000));
    }

    @Test
    void aMeerkatsAlarmReachesItsKinButAnOwlsFarNeighbourDoesNot() {
        // Caller and kin stand 3 blocks apart on x and the far meerkat 60 blocks away, so the
        // alarm must reach 3 blocks and fall short of 60.
        Meerkat caller = spawn(Creatures.MEERKAT.type(), 100.5, 64, 100.5);
        Meerkat kin = spawn(Creatures.MEERKAT.type(), 103.5, 64, 100.5);
        Meerkat far = spawn(Creatures.MEERKAT.type(), 160.5, 64, 100.5);
        caller.alarm(true);
        assertTrue(caller.isAlarmed() && kin.isAlarmed());
        assertFalse(far.isAlarmed());
    }

    @Test
    void anOwlCoughsUpAPelletWhenItsTimeComes() {
        Owl owl = spawn(Creatures.OWL.type(), 300.5, 64, 300.5);
        // PelletTime is set to 1 through load(), and one server tick then runs, so the pellet must
        // come within that single tick.
        owl.load(new ValueInput(new java.util.HashMap<>(Map.of("PelletTime", 1))));
        Launcher.start(false).tick(1);
        // The pellet is looked for as an item entity within 2 blocks of the owl's box.
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, owl.getBoundingBox().inflate(2)).stream()
                .anyMatch(item -> item.getItem().is(CreatureItems.OWL_PELLET.get())), "no pellet");
    }

    @Test
    void aSeabunnyPoisonsWhatStrikesIt() {
        Seabunny bunny = spawn(Creatures.SEABUNNY.type(), 0.5, 60, 0.5);
        // The hit is credited to the player as attacker, so the player is the one who must end up
        // poisoned.
        bunny.hurtServer(level, level.damageSources().playerAttack(player), 1.0F);
        assertTrue(player.hasEffect(MobEffects.POISON));
        // The effect is taken off so the player leaves this test unpoisoned.
        player.removeEffect(MobEffects.POISON);
    }

    @Test
    void aHoneyBadgerShrugsOffPoison() {
        HoneyBadger badger = spawn(Creatures.HONEY_BADGER.type(), 0.5, 64, 0.5);
        // addEffect answers false when the effect is refused, and the second check confirms
        // nothing was applied anyway.
        assertFalse(badger.addEffect(new MobEffectInstance(MobEffects.POISON, 200)));
        assertFalse(badger.hasEffect(MobEffects.POISON));
    }

    @Test
    void aLeopardSealTrustsWhoeverFeedsItCod() {
        LeopardSeal seal = spawn(Creatures.LEOPARD_SEAL.type(), 0.5, 60, 0.5);
        // Trust starts false, so the true after the cod comes from the feeding.
        assertFalse(seal.trusts(player));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.COD));
        player.interactOn(seal, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertTrue(seal.trusts(player));
        // The cod must leave the hand: the one-item stack ends empty.
        assertTrue(player.getMainHandItem().isEmpty(), "the cod was not eaten");
    }

    @Test
    void aWaterBucketScoopsUpASeabunny() {
        Seabunny bunny = spawn(Creatures.SEABUNNY.type(), 0.5, 60, 0.5);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        player.interactOn(bunny, InteractionHand.MAIN_HAND, Vec3.ZERO);
        assertTrue(player.getMainHandItem().is(CreatureItems.SEABUNNY_BUCKET.get()));
        // The scoop must both change the held item and remove the seabunny from the world.
        assertTrue(bunny.isRemoved());
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void aTallymiteKeepsWhatItCarriesThroughAChunkUnload() {
        Tallymite mite = spawn(Creatures.TALLYMITE.type(), 700.5, 64, 700.5);
        // Three wheat dropped at the mite's own spot for it to pick up.
        ItemEntity drop = new ItemEntity(level, 700.5, 64, 700.5, new ItemStack(Items.WHEAT, 3));
        level.addFreshEntity(drop);
        try {
            // take() must accept the drop. Whatever happens after, the finally block still
            // discards the mite.
            assertTrue(mite.take(drop));
            // The chunk is saved, then unloaded with no caster around: the wheat is kept, not dropped.
            ValueOutput saved = new ValueOutput();
            mite.saveWithoutId(saved);
            // The mite is removed the way a chunk unload removes it, after its data was already
            // saved.
            mite.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            Tallymite reloaded = Creatures.TALLYMITE.type().create(level);
            // A fresh mite rebuilt only from the saved values must still carry exactly 3 wheat.
            reloaded.load(new ValueInput(saved.values()));
            assertTrue(reloaded.carried().is(Items.WHEAT) && reloaded.carried().getCount() == 3,
                    "the carried wheat was lost on reload: " + reloaded.carried());
        } finally {
            // Removes the original mite even when an assertion fails.
            mite.discard();
        }
    }

    /** The first commit's familiar test, run as the server ticks: the wisp's own step lights its spot, and dismissing it puts the light out. */
    @Test
    void aLampwispCarriesALightAndPutsItOutWhenItGoes() {
        GameTestRun.run(Launcher.start(false), "melnevex_adventure:familiar_lampwisp_lights_and_clears", new BlockPos(47900, 100, 47000));
    }

    @Test
    void theBackroomsGeneratorPaintsFloorsOfAChunk() {
        // The generator is built around the LEVEL_0_BIOME key through a reference with a null
        // owner.
        BackroomsChunkGenerator generator = new BackroomsChunkGenerator(
                new Holder.Reference<>(BackroomsChunkGenerator.LEVEL_0_BIOME, null));
        ChunkAccess chunk = new ChunkAccess(new ChunkPos(0, 0), 0, 256);
        // Only the chunk and an empty set are real arguments. join() waits for the returned
        // future, so the blocks are in place before the checks.
        generator.buildTerrain(chunk, null, null, null, null, null, Set.of()).join();
        // The spawn column on the ground floor: subfloor, carpet, open air above it.
        assertTrue(chunk.getBlockState(new BlockPos(1, 16, 1)).is(BackroomsContent.SUBFLOOR.get()));
        // The carpet layer may be dry carpet, wet carpet or water; any of the three passes.
        assertTrue(chunk.getBlockState(new BlockPos(1, 17, 1)).is(BackroomsContent.CARPET.get())
                || chunk.getBlockState(new BlockPos(1, 17, 1)).is(BackroomsContent.WET_CARPET.get())
                || chunk.getBlockState(new BlockPos(1, 17, 1)).is(Blocks.WATER));
        assertTrue(chunk.getBlockState(new BlockPos(1, 18, 1)).isAir());
        // Every floor is laid: the subfloor of floor 3 as well.
        assertTrue(chunk.getBlockState(new BlockPos(1, BackroomsChunkGenerator.floorY(3), 1)).is(BackroomsContent.SUBFLOOR.get()));
        // Nothing below the first floor.
        assertEquals(Blocks.AIR, chunk.getBlockState(new BlockPos(1, 4, 1)).getBlock());
    }
}
