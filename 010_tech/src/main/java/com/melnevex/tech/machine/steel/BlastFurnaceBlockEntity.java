/*
 * Runs a multiblock steel hearth on the server. Every twenty ticks it re-reads the surrounding
 * blocks into a structure check. On each tick, work picks a status from that check, the three
 * slots and the cached steel recipe, then moves heat toward working or cold temperature and
 * advances the charge, tapping it through a transaction when done. Status, heat, progress and
 * shape reach the menu through data, the computer bus through call, and saving and loading.
 * current only reports the recipe that recipeFor cached for the metal item now in the slot.
 */
package com.melnevex.tech.machine.steel;

import com.melnevex.core.machine.PortMode;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.computer.bus.Device;
import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceIds;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.NetworkNames;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.MachineData;
import com.melnevex.tech.machine.base.MachineSlots;
import com.melnevex.tech.tier.TierFirsts;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/**
 * The hearth: heats while it is built, charged, has room for the result and is enabled, and
 * cools otherwise. A charge's progress starts over whenever the hearth stops working.
 */
public final class BlastFurnaceBlockEntity extends BlockEntity implements MenuProvider, Device {

    /**
     * Slot indices, matching the input, fuel and output role order given to slots below.
     */
    public static final int METAL = 0;
    public static final int COKE = 1;
    public static final int STEEL = 2;

    /**
     * HEAT_PER_TICK is (1500 - 20) / 600, so a cold hearth reaches working heat in 600 ticks,
     * while cooling at 0.25 per tick takes 5920 ticks to fall back to 20 °C.
     */
    public static final int WORK_C = 1_500;
    public static final int COLD_C = 20;
    public static final double HEAT_PER_TICK = 2.466666666666667d;
    public static final double COOL_PER_TICK = 0.25d;

    /**
     * Ticks between structure rechecks.
     */
    private static final int CHECK_TICKS = 20;

    /**
     * Ordinals travel as plain numbers through data, so reordering the constants changes what
     * menus read: 3 is NEEDS_COKE, 5 is HEATING and 6 is WORKING.
     */
    public enum Status {
        NOT_BUILT, IDLE, NEEDS_IRON, NEEDS_COKE, NO_RECIPE,
        HEATING, WORKING, OUTPUT_FULL, PAUSED
    }

    /**
     * Any slot change marks the block entity changed so it gets saved.
     */
    private final MachineSlots slots = new MachineSlots(this::setChanged,
        MachineSlots.Role.INPUT, MachineSlots.Role.FUEL, MachineSlots.Role.OUTPUT);

    /**
     * Kept until the first recheck replaces it; because checkIn starts at zero, that happens on
     * the first server tick.
     */
    private BlastFurnaceStructure.Check shape = new BlastFurnaceStructure.Check(0, java.util.List.of(BlockPos.ZERO));
    private int checkIn;
    /**
     * Temperature in °C, kept between COLD_C and WORK_C by work and by loading.
     */
    private double heat = COLD_C;
    /**
     * Ticks spent on the current charge; reset to zero on any tick whose status is not WORKING.
     */
    private int progress;
    private long tapped;
    private boolean enabled = true;
    private Status status = Status.NOT_BUILT;
    private @Nullable UUID builder;
    private String builderName = "";
    /**
     * Set when the first tapped charge reports the showpiece, and saved, so the report happens
     * once per block.
     */
    private boolean showpieceSent;

    /** Identity reported to the computer bus; saved with the block. */
    private String deviceId = DeviceIds.fresh();
    /**
     * Recipe cache keyed only by the metal item. A null recipe is cached too, so an item with no
     * recipe is not looked up again until a different item sits in the metal slot.
     */
    private @Nullable Item cachedItem;
    private @Nullable RecipeHolder<SteelRecipe> cachedRecipe;

    /**
     * Menu values in index order: status ordinal, progress per mille, heat, built-part bits, metal
     * and coke per charge, ticks left, missing block count, charges tapped. 300 of 600 ticks gives
     * 500 per mille, and the recipe-based entries read 0 while current() is null.
     */
    public final MachineData data = new MachineData()
        .add(() -> status.ordinal())
        .add(() -> current() == null ? 0
            : Math.round(1000f * progress / current().value().ticks()))
        .add(() -> (int) Math.round(heat))
        .add(() -> shape.doneBits())
        .add(() -> current() == null ? 0 : current().value().count())
        .add(() -> current() == null ? 0 : current().value().reductantCount())
        .add(() -> current() == null ? 0
            : Math.max(0, current().value().ticks() - progress))
        .add(() -> shape.missing().size())
        .clamped(() -> tapped);

    public BlastFurnaceBlockEntity(BlockPos pos, BlockState state) {
        super(SteelContent.HEARTH_ENTITY.get(), pos, state);
        // The slot filters ask the loaded steel recipes which items may enter the metal and fuel
        // slots.
        slots.filter(METAL, this::takesMetal);
        slots.filter(COKE, this::takesReductant);
    }

    public MachineSlots slots() {
        return slots;
    }

    public Status status() {
        return status;
    }

    public boolean formed() {
        return shape.formed();
    }

    public double heat() {
        return heat;
    }

    public long tapped() {
        return tapped;
    }

    /**
     * Records who placed the hearth; the first tapped charge reports the showpiece for this
     * builder.
     */
    void setBuilder(UUID id, String name) {
        builder = id;
        builderName = name;
        setChanged();
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // Counts down from zero, so it fires on the first tick and then every CHECK_TICKS ticks.
        if (--checkIn <= 0) {
            checkIn = CHECK_TICKS;
            recheck(level, state);
        }
        boolean lit = work(level);
        // The block state is written only when the lit flag changes, avoiding a block update on
        // every tick.
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit) {
            level.setBlock(worldPosition, state.setValue(AbstractFurnaceBlock.LIT, lit), Block.UPDATE_ALL);
        }
    }

    /**
     * Classifies each position the structure check asks about: refractory bricks as BRICK, air as
     * SHAFT, and any other block as null.
     */
    public void recheck(ServerLevel level, BlockState state) {
        Direction facing = state.getValue(AbstractFurnaceBlock.FACING);
        shape = BlastFurnaceStructure.check(worldPosition, facing, pos -> {
            BlockState s = level.getBlockState(pos);
            if (s.is(SteelContent.REFRACTORY_BRICKS.get())) {
                return BlastFurnaceStructure.Part.BRICK;
            }
            return s.isAir() ? BlastFurnaceStructure.Part.SHAFT : null;
        });
    }

    // ---- the hearth --------------------------------------------------------------------

    /** @return whether the hearth is firing (the casing's lit face) */
    private boolean work(ServerLevel level) {
        ItemStack metal = slots.stack(METAL);
        ItemStack coke = slots.stack(COKE);
        // An empty metal slot skips the recipe lookup, so rh and recipe are null there.
        RecipeHolder<SteelRecipe> rh = metal.isEmpty() ? null : recipeFor(level, metal, coke);
        SteelRecipe recipe = rh == null ? null : rh.value();

        // Checks run in priority order and the first failing one wins: an unbuilt hearth reads
        // NOT_BUILT even with a full charge, and a paused one with every input present reads
        // PAUSED.
        Status next;
        if (!shape.formed()) {
            next = Status.NOT_BUILT;
        } else if (metal.isEmpty()) {
            next = Status.IDLE;
        } else if (recipe == null) {
            next = Status.NO_RECIPE;
        } else if (metal.getCount() < recipe.count()) {
            next = Status.NEEDS_IRON;
        } else if (!recipe.reductant().test(coke) || coke.getCount() < recipe.reductantCount()) {
            next = Status.NEEDS_COKE;
        } else if (!fits(recipe.result())) {
            next = Status.OUTPUT_FULL;
        } else if (!enabled) {
            next = Status.PAUSED;
        } else {
            next = heat >= WORK_C ? Status.WORKING : Status.HEATING;
        }

        // Heat rises only while heating or working and falls otherwise, clamped at both ends: from
        // 1499 it tops out at 1500, and from 20 it stays at 20.
        boolean firing = next == Status.WORKING || next == Status.HEATING;
        heat = firing ? Math.min(WORK_C, heat + HEAT_PER_TICK) : Math.max(COLD_C, heat - COOL_PER_TICK);

        // recipe is non-null in the else branch because WORKING is only chosen after the recipe
        // check passed.
        if (next != Status.WORKING) {
            progress = 0;
        } else if (++progress >= recipe.ticks()) {
            // A failed tap leaves progress at the recipe's ticks, so the next WORKING tick reaches
            // the limit again and retries at once.
            if (tap(level, recipe)) {
                progress = 0;
            } else {
                progress = recipe.ticks(); // hold the finished charge until it can be tapped
            }
        }

        if (firing) {
            effects(level);
        }
        // The returned firing flag drives the casing's LIT state in serverTick.
        status = next;
        return firing;
    }

    /** @return whether the charge came out */
    private boolean tap(ServerLevel level, SteelRecipe recipe) {
        // The stacks are read before the transaction, so ItemResource.of matches the items present
        // before anything moves.
        ItemStack metal = slots.stack(METAL);
        ItemStack coke = slots.stack(COKE);
        // Output is produced before inputs are taken. If any step moves fewer items than asked,
        // returning before commit closes the transaction uncommitted and undoes the earlier steps.
        try (Transaction tx = Transaction.openRoot()) {
            ItemStack result = recipe.result();
            if (slots.produce(STEEL, result, tx) != result.getCount()) {
                return false;
            }
            if (slots.extract(METAL, ItemResource.of(metal), recipe.count(), tx) != recipe.count()) {
                return false;
            }
            if (slots.extract(COKE, ItemResource.of(coke), recipe.reductantCount(), tx)
                != recipe.reductantCount()) {
                return false;
            }
            tx.commit();
        }
        // Reached only after commit, so tapped counts charges that actually came out.
        tapped++;
        setChanged();

        Direction facing = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // Particles appear 0.6 blocks out from the block centre on the front face, low on the
        // block.
        double fx = worldPosition.getX() + 0.5d + facing.getStepX() * 0.6d;
        double fy = worldPosition.getY() + 0.3d;
        double fz = worldPosition.getZ() + 0.5d + facing.getStepZ() * 0.6d;
        level.sendParticles(ParticleTypes.LAVA, fx, fy, fz, 6, 0.15d, 0.1d, 0.15d, 0.0d);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, fx, fy + 0.2d, fz, 16, 0.3d, 0.3d, 0.3d, 0.3d);
        level.playSound(null, worldPosition, SoundEvents.LAVA_POP, SoundSource.BLOCKS, 1.0f, 0.8f);

        // Reported once per block, and only when a builder was recorded.
        if (!showpieceSent && builder != null) {
            showpieceSent = true;
            TierFirsts.showpiece(level, builder, builderName, Tier.T4);
        }
        return true;
    }

    private void effects(ServerLevel level) {
        long time = level.getGameTime();
        // Effects run on every eighth game tick; the crackle at multiples of 48 always lands on
        // one of those ticks.
        if (time % 8 != 0) {
            return;
        }
        Direction facing = getBlockState().getValue(AbstractFurnaceBlock.FACING);
        // The mouth is one block behind the front and two up, where smoke rises, and flames too
        // above 750 °C.
        BlockPos mouth = worldPosition.relative(facing.getOpposite()).above(2);
        double x = mouth.getX() + 0.5d;
        double z = mouth.getZ() + 0.5d;
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, mouth.getY() + 0.9d + 0.3d, z, 2, 0.15d, 0.1d, 0.15d, 0.02d);
        if (heat > 750) {
            level.sendParticles(ParticleTypes.FLAME, x, mouth.getY() + 0.9d, z, 3, 0.2d, 0.05d, 0.2d, 0.01d);
        }
        if (time % 48 == 0) {
            level.playSound(null, worldPosition, SoundEvents.BLASTFURNACE_FIRE_CRACKLE, SoundSource.BLOCKS, 1.0f, 0.9f);
        }
    }

    /**
     * An empty output always fits. Otherwise the result needs the same item and components, and
     * the sum must stay within the max stack size: 60 steel plus 6 exceeds 64, so work reads
     * OUTPUT_FULL.
     */
    private boolean fits(ItemStack result) {
        ItemStack out = slots.stack(STEEL);
        if (out.isEmpty()) {
            return true;
        }
        return ItemStack.isSameItemSameComponents(out, result)
            && out.getCount() + result.getCount() <= out.getMaxStackSize();
    }

    private @Nullable RecipeHolder<SteelRecipe> recipeFor(ServerLevel level, ItemStack metal, ItemStack coke) {
        // Only a change of metal item triggers a new lookup; the coke stack is passed to the
        // lookup, but a change of coke alone keeps the cached result.
        if (cachedItem != metal.getItem()) {
            cachedItem = metal.getItem();
            cachedRecipe = level.recipeAccess()
                .getRecipeFor(SteelContent.RECIPE_TYPE.get(), new SteelRecipe.Charge(metal, coke), level)
                .orElse(null);
        }
        return cachedRecipe;
    }

    private @Nullable RecipeHolder<SteelRecipe> current() {
        ItemStack metal = slots.stack(METAL);
        // Returns the cache only while it belongs to the item now in the slot, so data and call
        // never trigger a lookup. They get null after the metal changes until work runs again.
        return metal.isEmpty() || cachedItem != metal.getItem() ? null : cachedRecipe;
    }

    private boolean takesMetal(ItemStack stack) {
        // Without a server level, on the client or before the level is set, every stack is
        // accepted; on the server a stack passes if any steel recipe's ingredient matches it.
        if (!(level instanceof ServerLevel server)) {
            return true;
        }
        return server.recipeAccess().recipeMap().byType(SteelContent.RECIPE_TYPE.get()).stream()
            .anyMatch(h -> h.value().ingredient().test(stack));
    }

    private boolean takesReductant(ItemStack stack) {
        if (!(level instanceof ServerLevel server)) {
            return true;
        }
        // Same test as takesMetal, but against each recipe's reductant.
        return server.recipeAccess().recipeMap().byType(SteelContent.RECIPE_TYPE.get()).stream()
            .anyMatch(h -> h.value().reductant().test(stack));
    }

    // ---- capabilities and menu --------------------------------------------------------

    public ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // A null side gets the unrestricted slots; any real side gets the sided view in
        // PortMode.BOTH.
        if (side == null) {
            return slots;
        }
        return slots.sided(PortMode.BOTH);
    }

    // ---- bus ----------------------------------------------------------------------------

    @Override
    public DeviceInfo info() {
        String fallback = Component.translatable(getBlockState().getBlock().getDescriptionId()).getString();
        // Falls back to the block's translated name when no network name is found or the level is
        // not a server level.
        String nick = level instanceof ServerLevel sl ? NetworkNames.getOr(sl, worldPosition, fallback) : fallback;
        return new DeviceInfo(deviceId, "blast_furnace", nick);
    }

    @Override
    public String rename(String name) {
        if (!(level instanceof ServerLevel sl)) {
            throw new DeviceException("the blast furnace is not in a world");
        }
        String applied = NetworkNames.set(sl, worldPosition, name);
        // When set returns null, the label currently reported by info is returned.
        return applied != null ? applied : info().label();
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
            OpSpec.of("status", "What the blast furnace is doing: whether it is built, its heat in °C, the charge's progress, and its slots."),
            OpSpec.of("enable", "Turns the furnace on (true) or off (false). It cools while off; items stay where they are.", "on"));
    }

    @Override
    public Object call(String op, List<Object> args) {
        return switch (op) {
            case "status" -> {
                java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
                out.put("status", status.name());
                out.put("enabled", enabled);
                out.put("built", shape.formed());
                out.put("missing_blocks", shape.missing().size());
                // Heat rounded to one decimal, so 1499.96 becomes 1500.0.
                out.put("heat_c", Math.round(heat * 10.0d) / 10.0d);
                RecipeHolder<SteelRecipe> recipe = current();
                // Capped at 1 because a held charge leaves progress equal to the recipe's ticks.
                out.put("progress", recipe == null ? 0.0d
                    : Math.min(1.0d, progress / (double) recipe.value().ticks()));
                out.put("tapped", (double) tapped);
                out.put("iron", stackMap(slots.stack(METAL)));
                out.put("coke", stackMap(slots.stack(COKE)));
                out.put("steel", stackMap(slots.stack(STEEL)));
                yield out;
            }
            case "enable" -> {
                // Only a Boolean first argument is accepted; no arguments or any other type
                // throws.
                if (args.isEmpty() || !(args.getFirst() instanceof Boolean on)) {
                    throw new DeviceException("enable needs true or false");
                }
                enabled = on;
                setChanged();
                yield enabled;
            }
            default -> throw new DeviceException("the blast furnace has no operation '" + op + "'");
        };
    }

    /**
     * An empty slot maps to null; otherwise the map holds the item's registry id and the count.
     */
    private static java.util.@Nullable Map<String, Object> stackMap(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        java.util.Map<String, Object> m = new java.util.LinkedHashMap<>();
        m.put("item", net.minecraft.core.registries.BuiltInRegistries.ITEM
            .getKey(stack.getItem()).toString());
        m.put("count", stack.getCount());
        return m;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("gui.melnevex_tech.blast_furnace");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new BlastFurnaceMenu(containerId, playerInventory, slots, data, worldPosition);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState oldState) {
        // Nothing drops without a level; otherwise every slot drops a copy of its stack at the
        // block position.
        if (level == null) {
            return;
        }
        for (int slot = 0; slot < slots.size(); slot++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), slots.stack(slot).copy());
        }
    }

    // ---- persistence --------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        slots.serialize(out);
        out.putDouble("heat_c", heat);
        out.putInt("progress", progress);
        out.putLong("tapped", tapped);
        out.putBoolean("enabled", enabled);
        // The builder fields are written only when a builder is known; loading then leaves builder
        // null.
        if (builder != null) {
            out.putString("builder", builder.toString());
            out.putString("builder_name", builderName);
        }
        out.putBoolean("showpiece_sent", showpieceSent);
        DeviceIds.save(out, deviceId);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // read into a scratch copy, then copy the stacks over so the live slots instance stays the same.
        MachineSlots loaded = new MachineSlots(() -> { });
        loaded.deserialize(in);
        for (int slot = 0; slot < slots.size(); slot++) {
            slots.setStack(slot, slot < loaded.size() ? loaded.stack(slot).copy() : ItemStack.EMPTY);
        }
        // Saved heat is clamped into 20..1500, and a missing value loads as cold.
        heat = Math.clamp(in.getDoubleOr("heat_c", COLD_C), COLD_C, WORK_C);
        progress = Math.max(0, in.getIntOr("progress", 0));
        tapped = Math.max(0L, in.getLongOr("tapped", 0L));
        enabled = in.getBooleanOr("enabled", true);
        // A malformed UUID string loads as no builder instead of failing the load.
        builder = in.getString("builder").map(s -> {
            try {
                return UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }).orElse(null);
        builderName = in.getStringOr("builder_name", "");
        showpieceSent = in.getBooleanOr("showpiece_sent", false);
        // The current id is passed to DeviceIds.load as its fallback.
        deviceId = DeviceIds.load(in, deviceId);
    }
}
