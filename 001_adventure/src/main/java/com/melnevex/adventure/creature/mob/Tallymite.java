package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.SummonedCreature;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Summoned gatherer: collects dropped items near its caster one at a time
 *  and carries them back. All gathering behaviour is custom goals rather than
 *  vanilla item-seeking. */
public class Tallymite extends SummonedCreature {

    /** How far from the caster the Tallymite will look for dropped items. */
    public static final double REACH = 6.0;
    /** How close it needs to get before it actually takes an item. */
    public static final double TAKE = 1.5;
    /** How close it needs to get to the caster before handing over what it's
     *  carrying. */
    public static final double GIVE = 2.5;
    /** Hand over after this many ticks holding something, even if the caster
     *  hasn't been reached. */
    public static final int CARRY_MOST = 200;

    /**
     * Holds a copy of the taken stack, so the world entity's own stack is never shared; EMPTY
     * means nothing is carried.
     */
    private ItemStack carried = ItemStack.EMPTY;
    /**
     * Ticks the current item has been held; reset to zero on every take and give.
     */
    private int carrying;

    public Tallymite(final EntityType<? extends Tallymite> type, final Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return summonedAttributes(8.0, 0.32, 0.0);
    }

    @Override
    public Origin origin() {
        return Origin.FOLD;
    }

    /** What it's currently carrying. Never a live view. */
    public ItemStack carried() {
        return this.carried.copy();
    }

    @Override
    protected void addGoals() {
        // Gathering replaces the inherited combat goals.
        this.goalSelector.removeAllGoals(goal -> goal instanceof MeleeAttackGoal);
        this.targetSelector.removeAllGoals(goal -> true);
        this.goalSelector.addGoal(2, new ReturnGoal());
        this.goalSelector.addGoal(2, new GatherGoal());
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Server only, and only while something is carried; the carry timer does not advance when
        // empty.
        if (this.level().isClientSide() || this.carried.isEmpty()) {
            return;
        }
        final Entity caster = caster();
        // With CARRY_MOST at 200, an item is handed over on the 200th tick held even if the caster
        // is unreachable or gone.
        this.carrying++;
        // Hand it over once near the caster, or after carrying it too long.
        if (this.carrying >= CARRY_MOST
                || (caster != null && caster.level() == level() && distanceToSqr(caster) <= GIVE * GIVE)) {
            give();
        }
    }

    /** The nearest pickable item within reach of the caster, skipping items
     *  the caster threw themselves. */
    public @Nullable ItemEntity nearestDrop() {
        final Entity caster = caster();
        if (caster == null || caster.level() != this.level()) {
            return null;
        }
        // The search box is centred on the caster, not the Tallymite, and the extra radius check
        // trims the box corners to a sphere of REACH. Items with a pickup delay and items the
        // caster owns are skipped, so fresh drops are not snatched back.
        return this.level().getEntitiesOfClass(ItemEntity.class,
                        caster.getBoundingBox().inflate(REACH),
                        item -> item.isAlive() && !item.hasPickUpDelay()
                                && !item.getItem().isEmpty() && item.getOwner() != caster
                                && item.distanceToSqr(caster) <= REACH * REACH)
                .stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    /** Takes {@code dropped} if nothing is carried yet. */
    public boolean take(final ItemEntity dropped) {
        // Only one stack at a time, and a dead entity means someone else already took it this
        // tick.
        if (!this.carried.isEmpty() || !dropped.isAlive()) {
            return false;
        }
        // Copy before discard so the carried stack cannot be affected by the removed entity.
        this.carried = dropped.getItem().copy();
        this.carrying = 0;
        dropped.discard();
        playSound(SoundEvents.ITEM_PICKUP, 0.3F, 1.6F);
        return true;
    }

    public void give() {
        if (this.carried.isEmpty() || !(level() instanceof final ServerLevel level)) {
            return;
        }
        final Entity caster = caster();
        // Cleared before trying the inventory, so a second give() in the same tick finds nothing
        // and cannot duplicate the stack.
        final ItemStack stack = this.carried;
        this.carried = ItemStack.EMPTY;
        this.carrying = 0;
        // Inventory add can take part of a stack; only a fully emptied stack counts as delivered,
        // any remainder falls through to the drop below.
        if (caster instanceof final Player player && player.isAlive()
                && player.getInventory().add(stack) && stack.isEmpty()) {
            level.playSound(null, player.blockPosition(), SoundEvents.ITEM_PICKUP,
                    SoundSource.PLAYERS, 0.3F, 1.2F);
            return;
        }
        // Inventory full, or the caster isn't available — drop it at the
        // caster if present here, otherwise at the Tallymite's feet.
        final Entity at = caster != null && caster.level() == level && caster.isAlive() ? caster : this;
        final ItemEntity drop = new ItemEntity(level, at.getX(), at.getY() + 0.3, at.getZ(), stack);
        // The default pickup delay stops nearestDrop from selecting this item again straight away.
        drop.setDefaultPickUpDelay();
        level.addFreshEntity(drop);
    }

    @Override
    public void remove(final RemovalReason reason) {
        // Hand over the carried item on removal, unless it is only a chunk
        // unload without its caster around.
        if (!level().isClientSide() && !this.carried.isEmpty()) {
            // Only a live player caster in the same level counts as present.
            final boolean casterHere = caster() instanceof final Player player
                    && player.isAlive() && player.level() == level();
            // On chunk unload without the caster, the item is kept rather than dropped into an
            // unloaded area; any other removal always hands it over or drops it.
            if (casterHere || (reason != RemovalReason.UNLOADED_TO_CHUNK
                    && reason != RemovalReason.UNLOADED_WITH_PLAYER)) {
                give();
            }
        }
        // Runs after give() so the drop is spawned while this entity is still in the level.
        super.remove(reason);
    }

    @Override
    protected void addAdditionalSaveData(final ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("carried", ItemStack.OPTIONAL_CODEC, this.carried);
    }

    @Override
    protected void readAdditionalSaveData(final ValueInput input) {
        super.readAdditionalSaveData(input);
        this.carried = input.read("carried", ItemStack.OPTIONAL_CODEC).orElse(ItemStack.EMPTY);
    }

    /** Walks towards the nearest qualifying drop and takes it. */
    private final class GatherGoal extends Goal {

        private @Nullable ItemEntity target;
        private int recalc;

        GatherGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            // Gathering and returning are exclusive: this goal only runs with empty hands,
            // ReturnGoal only with something held.
            if (!carried.isEmpty()) {
                return false;
            }
            this.target = nearestDrop();
            return this.target != null;
        }

        @Override
        public boolean canContinueToUse() {
            // Stops as soon as something is taken, the target vanishes or the caster is lost.
            return carried.isEmpty() && this.target != null && this.target.isAlive()
                    && caster() != null;
        }

        @Override
        public void start() {
            this.recalc = 0;
        }

        @Override
        public void stop() {
            this.target = null;
            getNavigation().stop();
        }

        @Override
        public void tick() {
            if (this.target == null) {
                return;
            }
            // With TAKE at 1.5, taking happens within 2.25 squared blocks.
            if (distanceToSqr(this.target) <= TAKE * TAKE) {
                take(this.target);
                return;
            }
            // Path is recomputed every 10 ticks rather than every tick; starting at 0 makes the
            // first tick path at once.
            if (--this.recalc <= 0) {
                this.recalc = 10;
                getNavigation().moveTo(this.target, 1.2);
            }
        }
    }

    /** Carries what it has back to the caster. */
    private final class ReturnGoal extends Goal {

        private int recalc;

        ReturnGoal() {
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            final Entity caster = caster();
            // Never runs when the caster is in another level; then aiStep's timer is the only way
            // the item is handed over.
            return !carried.isEmpty() && caster != null && caster.level() == level();
        }

        @Override
        public void start() {
            this.recalc = 0;
        }

        @Override
        public void tick() {
            final Entity caster = caster();
            if (caster == null) {
                return;
            }
            if (--this.recalc <= 0) {
                this.recalc = 10;
                getNavigation().moveTo(caster, 1.2);
            }
        }
    }
}
