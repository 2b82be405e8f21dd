package com.melnevex.magic.school.time;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.school.practice.PracticeBlock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Time school's content: the Hourglass and its sand, and the four conditions of borrowed
 * time. Time is never free: a quickening that runs out leaves the same time owed as debt, and a
 * lag that runs out is caught up by a quickening that owes nothing.
 */
public final class TimeContent {

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_magic");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_magic");
    public static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_magic");

    /** Data flag on a quickening that repays a lag: it leaves no debt. */
    public static final String REPAID = "melnevex_magic.repaid";
    /** How much faster the quickened are, and how much slower the lagged and the indebted. */
    public static final double QUICK = 0.5;
    /**
     * ADD_MULTIPLIED_TOTAL scales the final speed by one plus the amount. Quickened runs at 1.5
     * times speed; lagged and indebted run at 0.6 times. A base of 0.1 becomes 0.15 or 0.06.
     */
    public static final double SLOW = 0.4;

    public static final DeferredItem<Item> HOURGLASS_SAND = ITEMS.registerSimpleItem("hourglass_sand");

    public static final DeferredBlock<HourglassBlock> HOURGLASS = BLOCKS.registerBlock("hourglass",
            HourglassBlock::new,
            () -> BlockBehaviour.Properties.of().mapColor(MapColor.SAND)
                    .strength(1.5f).sound(SoundType.GLASS).noOcclusion()
                    .lightLevel(s -> s.getValue(PracticeBlock.LIT) ? 5 : 0));

    public static final DeferredItem<BlockItem> HOURGLASS_ITEM = ITEMS.registerSimpleBlockItem(HOURGLASS);

    /** Quickened: faster; when it runs out, the time is owed as {@link #TIME_DEBT}. */
    public static final DeferredHolder<ConditionKind, ConditionKind> QUICKENED = KINDS.register("quickened", () ->
            ConditionKind.builder(Polarity.BOON, Family.TIME)
                    .school(School.TIME.key()).accent(School.TIME.accent())
                    .item(mc("clock"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED, "quick",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> QUICK)
                    .cure(cure("quickened"))
                    .onEnd((holder, c, reason) -> {
                        // A quickening that repays a lag owes nothing; one removed by a cure or a
                        // death owes nothing either.
                        if (reason != EndReason.EXPIRED || c.data().getBooleanOr(REPAID, false)) return;
                        // The debt lasts as long as the quickening was set to last, with a floor
                        // of 20 ticks. A 200-tick quickening leaves 200 ticks of debt, and a
                        // 5-tick one leaves 20.
                        int ticks = (int) Math.max(20, c.endsAt() - c.startedAt());
                        // TIME_DEBT is declared further down. A forward reference by simple name
                        // inside this lambda would not compile, so it is qualified with the class.
                        // The lambda runs only when a condition ends, which is after registration.
                        Conditions.apply(holder, TimeContent.TIME_DEBT.get(), 1, ticks, c.origin());
                    })
                    .build());

    /** Lagged: slower; when it runs out the holder catches up, quickened for the same time. */
    public static final DeferredHolder<ConditionKind, ConditionKind> LAGGED = KINDS.register("lagged", () ->
            ConditionKind.builder(Polarity.BANE, Family.TIME)
                    .school(School.TIME.key()).accent(School.TIME.accent())
                    .item(mc("cobweb"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .modifier(Attributes.MOVEMENT_SPEED, "lag",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> -SLOW)
                    .cure(cure("lagged"))
                    .onEnd((holder, c, reason) -> {
                        // Only an expired lag is caught up. A lag that is cured or ends in death
                        // gives no quickening.
                        if (reason != EndReason.EXPIRED) return;
                        int ticks = (int) Math.max(20, c.endsAt() - c.startedAt());
                        // Apply may refuse, and then nothing is flagged. Because quickening
                        // refreshes, a holder already quickened has that condition refreshed and
                        // flagged.
                        Conditions.apply(holder, QUICKENED.get(), 1, ticks, c.origin()).ifPresent(q -> {
                            CompoundTag data = q.data().copy();
                            data.putBoolean(REPAID, true);
                            // The flag is written through update so the stored quickening carries
                            // it. Without the flag, this repayment would itself turn into debt
                            // when it expires.
                            Conditions.update(holder, QUICKENED.getId(), now -> now.withData(data));
                        });
                    })
                    .build());

    /** Stilled: held in a stasis; see {@link Stasis}. */
    public static final DeferredHolder<ConditionKind, ConditionKind> STILLED = KINDS.register("stilled", () ->
            ConditionKind.builder(Polarity.BANE, Family.TIME)
                    .school(School.TIME.key()).accent(School.TIME.accent())
                    .item(mc("amethyst_cluster"))
                    .stacking(ConditionKind.Stacking.REFRESH)
                    .cure(cure("stilled"))
                    .onEnd((holder, c, reason) -> Stasis.release(holder))
                    .build());

    /** Time debt: borrowed time paid back slow; an Hourglass pays it off with Tuft. */
    public static final DeferredHolder<ConditionKind, ConditionKind> TIME_DEBT = KINDS.register("time_debt", () ->
            ConditionKind.builder(Polarity.BANE, Family.TIME)
                    .school(School.TIME.key()).accent(School.TIME.accent())
                    .item(mc("sand"))
                    .stacking(ConditionKind.Stacking.EXTEND)
                    .modifier(Attributes.MOVEMENT_SPEED, "debt",
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, (s, m) -> -SLOW)
                    .cure(cure("time_debt"))
                    .build());

    /**
     * The time a holder owes, in ticks: what is left of its debt, plus what is left of a
     * quickening that will turn into debt.
     */
    public static long owed(LivingEntity holder) {
        // Remaining time can be negative once a condition is past its end, so each part is clamped
        // at 0.
        long now = holder.level().getGameTime();
        long debt = Conditions.get(holder, TIME_DEBT.getId()).map(c -> Math.max(0, c.remaining(now))).orElse(0L);
        // A flagged quickening repays a lag and will never turn into debt, so it is not counted.
        long quick = Conditions.get(holder, QUICKENED.getId())
                .filter(c -> !c.data().getBooleanOr(REPAID, false))
                .map(c -> Math.max(0, c.remaining(now))).orElse(0L);
        // For example, 100 ticks of debt left plus an unflagged quickening with 60 left gives 160
        // owed.
        return debt + quick;
    }

    /**
     * Registers the blocks, items and condition kinds on the mod bus, sets up the Recall and
     * Stasis listeners, and adds the creative-tab entries.
     */
    public static void register(IEventBus modBus) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        KINDS.register(modBus);
        Recall.register();
        Stasis.register();
        modBus.addListener(TimeContent::creative);
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // The Hourglass and its sand go only into the Melnevex tab.
        if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) return;
        event.accept(HOURGLASS_ITEM.get());
        event.accept(HOURGLASS_SAND.get());
    }

    /**
     * The key has the form "condition.melnevex_magic." + kind + ".cure", for example
     * condition.melnevex_magic.lagged.cure.
     */
    static Component cure(String kind) {
        return Component.translatable("condition.melnevex_magic." + kind + ".cure");
    }

    private static Identifier mc(String path) {
        return Identifier.withDefaultNamespace(path);
    }

    private TimeContent() {}
}
