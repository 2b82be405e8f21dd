/*
 * Crafts items on request from a computer. Every tick it pays the idle draw. Every CRAFT_TICKS
 * game ticks it gathers the tank groups on its six faces into one combined store and, if power,
 * storage and a queued order are all there, tries one craft. The "craft" call sets recipeId and
 * queued, each success decrements queued, and any failed craft clears the queue and leaves the
 * reason in lastError. After the shared power readings, the menu data carries the number of tank
 * groups, the crafts done and the item last made.
 */
package com.melnevex.tech.logistics;

import com.melnevex.tech.computer.bus.DeviceException;
import com.melnevex.tech.computer.bus.DeviceInfo;
import com.melnevex.tech.computer.bus.OpSpec;
import com.melnevex.tech.machine.base.FurnaceMachineBlock;
import com.melnevex.tech.machine.base.MachineData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The assembler: crafts, on a computer's request, from the item tank groups beside it, putting the
 * result back into them ({@link AssemblerCrafting}). One craft every {@link #CRAFT_TICKS} ticks while
 * there is work queued and power to pay for it.
 */
public final class AssemblerBlockEntity extends BackPoweredBlockEntity implements FurnaceMachineBlock.Ticking {

    /** What the assembler is doing. */
    public enum Status { CRAFTING, READY, NO_STORAGE, NO_POWER }

    /**
     * Crafts are attempted only on game ticks that are multiples of this, so every assembler
     * shares the same phase.
     */
    public static final int CRAFT_TICKS = 10;
    public static final long IDLE_MW = 500;
    /**
     * Stored energy needed before a craft is tried. On success, MJ_PER_CRAFT × 20 (10,000) is
     * passed to consumePower for one tick.
     */
    public static final long MJ_PER_CRAFT = 500;
    public static final long CAPACITY_MJ = 10_000;
    /**
     * Upper limit of a single order; counts are clamped into 1 to 576.
     */
    public static final int MAX_QUEUE = 576;

    private Status status = Status.NO_STORAGE;
    /**
     * Distinct tank groups found by the last store() call.
     */
    private int tankGroups;
    private int crafted;
    /**
     * AIR until the first craft; the menu receives its item registry id.
     */
    private Item lastMade = Items.AIR;
    /** The recipe being worked through, and how many crafts of it are still wanted. */
    private String recipeId = "";
    private int queued;
    /**
     * Empty after a success or a new order; otherwise the lowercase name of the outcome that
     * stopped the last order.
     */
    private String lastError = "";

    public final MachineData data = powerData(() -> status)
            .add(() -> tankGroups)
            .add(() -> crafted)
            .add(() -> BuiltInRegistries.ITEM.getId(lastMade));

    public AssemblerBlockEntity(BlockPos pos, BlockState state) {
        // Capacity, then 24,000 mΩ resistance, then a 1,000 mA request for the back terminal.
        super(LogisticsContent.ASSEMBLER_ENTITY.get(), pos, state, CAPACITY_MJ, 24_000, 1_000);
    }

    /** The items of every tank group touching the assembler, as one store. */
    private @Nullable ResourceHandler<ItemResource> store(ServerLevel level) {
        List<ResourceHandler<ItemResource>> parts = new ArrayList<>();
        List<TankGroup> seen = new ArrayList<>();
        // A group touching several faces is added once, and parts follow the order of
        // Direction.values(). null means no group is adjacent.
        for (Direction d : Direction.values()) {
            TankGroup group = TankGroup.of(level, worldPosition.relative(d));
            if (group == null || seen.contains(group)) continue;
            seen.add(group);
            parts.add(group.items(level));
        }
        tankGroups = seen.size();
        return parts.isEmpty() ? null : new CombinedResourceHandler<>(parts);
    }

    public void serverTick(ServerLevel level, BlockState state) {
        // Paid before the craft-tick gate, so the idle draw is paid every tick, while crafting
        // happens only on every CRAFT_TICKS-th tick.
        boolean paid = payIdle(IDLE_MW);
        if (level.getGameTime() % CRAFT_TICKS != 0) return;
        ResourceHandler<ItemResource> store = store(level);
        // Checked in order: idle power, then storage, then a queue. Only when all three pass does
        // craft() decide the status.
        if (!paid) status = Status.NO_POWER;
        else if (store == null) status = Status.NO_STORAGE;
        else if (queued <= 0) status = Status.READY;
        else craft(level, store);
        showLit(level, state, status == Status.CRAFTING);
    }

    private void craft(ServerLevel level, ResourceHandler<ItemResource> store) {
        // The recipe is looked up by id on every attempt. If it no longer resolves, the order is
        // dropped and the status is READY.
        AssemblerCrafting.Recipe recipe = AssemblerCrafting.byId(level.recipeAccess(), recipeId);
        if (recipe == null || energy.storedMillijoules() < MJ_PER_CRAFT) {
            status = recipe == null ? Status.READY : Status.NO_POWER;
            if (recipe == null) queued = 0;
            return;
        }
        AssemblerCrafting.Craft craft = AssemblerCrafting.craftOnce(level, recipe, store, List.of());
        if (craft.outcome() == AssemblerCrafting.Outcome.CRAFTED) {
            // The cost is taken only after a successful craft.
            energy.consumePower(MJ_PER_CRAFT * 20L, 1);
            crafted++;
            queued--;
            lastMade = craft.made().getItem();
            lastError = "";
            status = Status.CRAFTING;
            setChanged();
        } else {
            // Missing parts, a full store or a refused grid stop the order; the reason stays for status.
            lastError = craft.outcome().name().toLowerCase(Locale.ROOT);
            queued = 0;
            status = Status.READY;
        }
    }

    // ---- device ----------------------------------------------------------------------------------

    @Override
    public DeviceInfo info() {
        // Uses the same id format as the item controller's endpoints.
        return new DeviceInfo(ItemControllerBlockEntity.endpointId(worldPosition), "assembler", "Assembler");
    }

    @Override
    public List<OpSpec> ops() {
        return List.of(
                OpSpec.of("status", "What it is doing, what it is making and how many are left."),
                OpSpec.of("find", "find(text): craftable items whose name or id contains the text."),
                OpSpec.of("recipes", "recipes(item): the recipe ids that make the item."),
                OpSpec.of("craft", "craft(item or recipe, count): queue crafts from the tanks beside it."),
                OpSpec.of("stop", "Drop what is still queued."));
    }

    @Override
    public Object call(String op, List<Object> args) {
        // Every call needs a server world, even "status".
        if (!(level instanceof ServerLevel server)) throw new DeviceException("the assembler is not in a world");
        return switch (op) {
            case "status" -> {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("status", status.name().toLowerCase(Locale.ROOT));
                out.put("recipe", recipeId);
                out.put("queued", queued);
                out.put("crafted", crafted);
                out.put("error", lastError);
                yield out;
            }
            case "find" -> {
                // A missing or non-text argument searches for the empty text; 32 is passed as the
                // result limit.
                String text = args.isEmpty() || !(args.getFirst() instanceof String s) ? "" : s;
                List<Object> out = new ArrayList<>();
                for (Item item : AssemblerCrafting.find(server.recipeAccess(), text, 32)) out.add(AssemblerCrafting.id(item));
                yield out;
            }
            case "recipes" -> {
                List<Object> out = new ArrayList<>();
                for (AssemblerCrafting.Recipe r : AssemblerCrafting.recipesFor(server.recipeAccess(), item(args))) out.add(r.id());
                yield out;
            }
            case "craft" -> {
                String ref = args.isEmpty() || !(args.getFirst() instanceof String s) ? "" : s;
                // The argument is tried first as a recipe id, then as an item id, taking that
                // item's first recipe. item() throws if the item is unknown.
                AssemblerCrafting.Recipe recipe = AssemblerCrafting.byId(server.recipeAccess(), ref);
                if (recipe == null) {
                    List<AssemblerCrafting.Recipe> all = AssemblerCrafting.recipesFor(server.recipeAccess(), item(args));
                    if (all.isEmpty()) throw new DeviceException("no recipe makes " + ref);
                    recipe = all.getFirst();
                }
                // Only a Double count is read; any other value gives 1. Example: 1000.0 becomes
                // 576, and 0.5 becomes 0, which is clamped to 1.
                int count = args.size() > 1 && args.get(1) instanceof Double d ? Math.clamp(d.longValue(), 1, MAX_QUEUE) : 1;
                // A new order replaces any order still queued.
                recipeId = recipe.id();
                queued = count;
                lastError = "";
                setChanged();
                yield recipeId;
            }
            case "stop" -> {
                // Only the count is cleared; recipeId stays and is still reported by "status".
                queued = 0;
                yield true;
            }
            default -> throw new DeviceException("the assembler has no operation '" + op + "'");
        };
    }

    private static Item item(List<Object> args) {
        String ref = args.isEmpty() || !(args.getFirst() instanceof String s) ? "" : s;
        Identifier id = Identifier.tryParse(ref);
        // An unparsable id or an id missing from the item registry resolves to AIR and is
        // rejected.
        Item item = id == null ? Items.AIR : BuiltInRegistries.ITEM.getValue(id);
        if (item == Items.AIR) throw new DeviceException("no item " + ref);
        return item;
    }

    // ---- menu and saving -------------------------------------------------------------------------

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new AssemblerMenu(id, inventory, data, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // lastError, lastMade and tankGroups are not saved; after a load they start from their
        // defaults until the next craft or store() call.
        out.putString("Recipe", recipeId);
        out.putInt("Queued", queued);
        out.putInt("Crafted", crafted);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        recipeId = in.getStringOr("Recipe", "");
        queued = Math.max(0, in.getIntOr("Queued", 0));
        crafted = Math.max(0, in.getIntOr("Crafted", 0));
    }
}
