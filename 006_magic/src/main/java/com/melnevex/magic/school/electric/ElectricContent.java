/*
 * Registers the Electric school's Storm Jar block and item, the charged jar item and four
 * condition kinds, and wires their runtime behaviour. register must be called with the mod bus so
 * the deferred registers fill. It also adds the creative tab entries, a game-bus listener that
 * turns each lightning bolt joining a server level into a struck call feeding nearby Storm Jars,
 * and a provider that reports stored static as a condition. The charged, stunned and grounded
 * kinds interact through their tickers: a charge discharges in water or rain into a stun, and is
 * ended on stone or while grounded.
 */
package com.melnevex.magic.school.electric;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.ConditionProvider;
import com.melnevex.core.condition.ConditionResist;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;
import com.melnevex.magic.school.practice.PracticeBlockEntity;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The registry objects of the Electric school: the Storm Jar, the charged jar and the
 * electric conditions.
 */
public final class ElectricContent {

    /**
     * All three registers use the melnevex_magic namespace; the holders below are only filled once
     * register attaches these to the mod bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** How many blocks from a lightning strike the Storm Jars are fed. */
    public static final int STRIKE_REACH = 3;

    // ---------------- Storm Jar ----------------

    public static final DeferredItem<Item> CHARGED_JAR = ITEMS.registerSimpleItem(
            "charged_jar",
            () -> new Item.Properties().rarity(Rarity.UNCOMMON));

    /** Gives light while lit; fills when lightning strikes nearby (see {@link #struck}). */
    public static final DeferredBlock<StormJarBlock> STORM_JAR = BLOCKS.registerBlock(
            "storm_jar",
            StormJarBlock::new,
            () -> BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_ORANGE)
                    .strength(1.5F)
                    .sound(SoundType.COPPER)
                    .lightLevel(state -> state.getValue(PracticeBlock.LIT) ? 7 : 0));

    /**
     * Takes the same registry name as the block, storm_jar.
     */
    public static final DeferredItem<BlockItem> STORM_JAR_ITEM = ITEMS.registerSimpleBlockItem(STORM_JAR);

    // ---------------- Conditions ----------------

    /**
     * In water or rain the charge discharges, stunning and hurting the holder; standing on
     * stone earths it harmlessly.
     */
    public static final DeferredHolder<ConditionKind, ConditionKind> CHARGED = KINDS.register(
            "charged",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("lightning_rod"))
                    .resist(ResistRule.of(ResistKind.SHOCK, 50))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("charged"))
                    .ticker(10, (level, holder, c) -> {
                        // Water or rain is checked first, so a holder standing on stone in the
                        // rain still discharges rather than earthing.
                        if (holder.isInWaterOrRain()) {
                            dischargeCharged(level, holder, c);
                        } else if (onStone(holder)) {
                            // Earthing ends the charge with CURED and does nothing else, while a
                            // discharge ends it with REMOVED and then stuns and hurts.
                            Conditions.end(holder, chargedId(), EndReason.CURED);
                        }
                    })
                    .build());

    /** Movement, jumping and attack speed are cut, and mobs stop navigating. */
    public static final DeferredHolder<ConditionKind, ConditionKind> STUNNED = KINDS.register(
            "stunned",
            () -> ConditionKind.builder(Polarity.BANE, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("copper_bulb"))
                    .resist(ResistRule.of(ResistKind.SHOCK, 70))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("stunned"))
                    .modifier(Attributes.MOVEMENT_SPEED, "numb", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, s) -> -1.0)
                    .modifier(Attributes.JUMP_STRENGTH, "numb_jump", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, s) -> -1.0)
                    .modifier(Attributes.ATTACK_SPEED, "numb_swing", AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (stage, s) -> -0.8)
                    .ticker(5, (level, holder, c) -> {
                        // The ADD_MULTIPLIED_TOTAL modifiers above multiply speed and jump by 1 -
                        // 1 = 0 and attack speed by 1 - 0.8 = 0.2. Only a Mob has a navigator, so
                        // its path is also stopped on each 5-tick pass.
                        if (holder instanceof Mob mob) {
                            mob.getNavigation().stop();
                        }
                    })
                    .build());

    /** While it lasts, any charge on the holder is cleared. */
    public static final DeferredHolder<ConditionKind, ConditionKind> GROUNDED = KINDS.register(
            "grounded",
            () -> ConditionKind.builder(Polarity.BOON, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("copper_block"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("grounded"))
                    .ticker(10, (level, holder, c) -> Conditions.end(holder, chargedId(), EndReason.CURED))
                    .build());

    /** The player's stored static, reported by the provider registered in {@link #register}. */
    public static final DeferredHolder<ConditionKind, ConditionKind> STATIC = KINDS.register(
            "static",
            () -> ConditionKind.builder(Polarity.NEUTRAL, Family.AILMENT)
                    .school(School.ELECTRIC.key())
                    .accent(School.ELECTRIC.accent())
                    .item(mc("amethyst_shard"))
                    .cure(cure("static"))
                    .build());

    private ElectricContent() {
    }

    /**
     * Must be given the mod bus; the listeners and provider added here read holders that only
     * resolve once these registers are attached.
     */
    public static void register(final IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        Exchange.register(modBus);

        modBus.addListener(ElectricContent::creative);
        // EntityJoinLevelEvent is a game event, so the lightning hook goes on the NeoForge bus,
        // while the creative tab hook goes on the mod bus.
        NeoForge.EVENT_BUS.addListener(ElectricContent::strike);

        // Reports the player's stored static as a condition, full at 10.
        Conditions.registerProvider(new ConditionProvider() {
            @Override
            public Identifier id() {
                return STATIC.getId();
            }

            @Override
            public void collect(final ServerPlayer player, final Sink out) {
                final double value = Exchange.staticOf(player);
                // Static of 0.005 or less counts as none, so a player with next to no static shows
                // no condition.
                if (value <= 0.005) {
                    return;
                }
                // The fill fraction is value / STATIC_LIMIT capped at 1, and the origin names the
                // CHARGE glyph with the player passed twice.
                final Condition c = out.put(STATIC.getId(), 1, (float) Math.min(1.0, value / Exchange.STATIC_LIMIT),
                        Component.translatable("condition.melnevex_magic.static.until"),
                        Origin.spell(
                                ElectricGlyphs.CHARGE.getId(),
                                Component.translatable(ElectricGlyphs.CHARGE.get().langKey()),
                                player,
                                player));
                // The returned Condition is put again with a magnitude text. The value is floored,
                // not rounded, so 9.99 static reads as 9 of 10.
                out.put(c.withMagnitude(Component.translatable(
                        "condition.melnevex_magic.static.magnitude", String.format(Locale.ROOT, "%.0f", Math.floor(value)), Math.round(10.0))));
            }
        });
    }

    /**
     * Lets the condition tickers and dischargeCharged name the charged kind by id.
     */
    static Identifier chargedId() {
        return CHARGED.getId();
    }

    /** Whether the entity stands on stone, which earths a charge. */
    public static boolean onStone(final LivingEntity e) {
        // An airborne entity never earths, even directly above stone.
        if (!e.onGround()) {
            return false;
        }
        // Only the block directly under the entity's block position counts, and any of the four
        // stone tags matches.
        final var below = e.level().getBlockState(e.blockPosition().below());
        return below.is(BlockTags.BASE_STONE_OVERWORLD)
                || below.is(Tags.Blocks.STONES)
                || below.is(Tags.Blocks.COBBLESTONES)
                || below.is(BlockTags.STONE_BRICKS);
    }

    /**
     * Ends the charge, stuns the holder and deals lightning damage scaled by the holder's
     * resistance.
     */
    static void dischargeCharged(
            final ServerLevel level, final LivingEntity holder, final Condition c) {
        // The charge is ended before the stun is applied; c stays usable afterwards and supplies
        // the stun's origin and the resistance factor.
        Conditions.end(holder, chargedId(), EndReason.REMOVED);
        Conditions.apply(holder, STUNNED.get(), 1, 30, c.origin());
        // Base damage is 2 scaled by the holder's resistance factor for c, so a factor of 0.5
        // gives 1. Results at or under 0.01 deal no damage, but the stun and sparks still happen.
        final float harm = (float) (2.0 * ConditionResist.factor(c));
        if (harm > 0.01F) {
            holder.hurtServer(level, level.damageSources().lightningBolt(), harm);
        }
        level.sendParticles(
                ParticleTypes.ELECTRIC_SPARK,
                holder.getX(),
                holder.getY(0.5),
                holder.getZ(),
                16,
                0.3,
                0.5,
                0.3,
                0.2);
    }

    private static void strike(final EntityJoinLevelEvent event) {
        // Any lightning bolt entity added to a server level counts, whatever spawned it; client
        // levels are ignored.
        if (event.getEntity() instanceof LightningBolt bolt && event.getLevel() instanceof ServerLevel level) {
            struck(level, bolt.blockPosition());
        }
    }

    /**
     * Feeds every loaded Storm Jar within reach of the strike. Returns the number of jars fed.
     */
    public static int struck(final ServerLevel level, final BlockPos at) {
        int n = 0;
        // Scans the closed cube of side 2 * 3 + 1 = 7 around the strike, which is 343 positions.
        for (final BlockPos p : BlockPos.betweenClosed(
                at.offset(-STRIKE_REACH, -STRIKE_REACH, -STRIKE_REACH),
                at.offset(STRIKE_REACH, STRIKE_REACH, STRIKE_REACH))) {
            // isLoaded is checked first, so positions in unloaded chunks are skipped rather than
            // read. A jar is fed only if the block is a StormJarBlock and its block entity is a
            // PracticeBlockEntity.
            if (level.isLoaded(p) && level.getBlockState(p).getBlock() instanceof StormJarBlock
                    && level.getBlockEntity(p) instanceof PracticeBlockEntity jar) {
                // Each strike adds 5.0 progress to every jar in reach, so a jar is fed once per
                // bolt.
                jar.addProgress(5.0);
                level.sendParticles(
                        ParticleTypes.ELECTRIC_SPARK,
                        p.getX() + 0.5,
                        p.getY() + 0.8,
                        p.getZ() + 0.5,
                        24,
                        0.3,
                        0.3,
                        0.3,
                        0.3);
                n++;
            }
        }
        return n;
    }

    private static void creative(final BuildCreativeModeTabContentsEvent event) {
        // Only the shared Melnevex tab receives the jar items.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
            return;
        }
        event.accept(STORM_JAR_ITEM.get());
        event.accept(CHARGED_JAR.get());
    }

    /**
     * Builds the cure text key, so cure("charged") gives condition.melnevex_magic.charged.cure.
     */
    static Component cure(final String kind) {
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    /**
     * Vanilla ids for the condition icons, so mc("lightning_rod") is minecraft:lightning_rod.
     */
    private static Identifier mc(final String path) {
        return Identifier.withDefaultNamespace(path);
    }
}
