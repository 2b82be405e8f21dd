// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only what this project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    public void resetStat(net.minecraft.stats.Stat<?> stat) { }
    /** Lying down resets the time since the player last rested. */
    @Override
    public void startSleeping(net.minecraft.core.BlockPos pos) {
        resetStat(net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_REST));
        super.startSleeping(pos);
    }
    /** Tells the client the abilities changed; the stand-in's player has no client to tell. */
    public void onUpdateAbilities() { }
    private final Abilities abilities = new Abilities();
    /**
     * instabuild is reset from isCreative on every call, so setting it directly does not stick.
     */
    public Abilities getAbilities() { abilities.instabuild = isCreative(); return abilities; }
    /**
     * Fixed ranges here; Minecraft's read the player's interaction range attributes.
     */
    public double entityInteractionRange() { return 3.0; }
    public double blockInteractionRange() { return 4.5; }
    /** A standing player's eyes, as the game has them. */
    @Override
    public float getEyeHeight() { return 1.62F; }
    public boolean cannotAttackWithItem(net.minecraft.world.item.ItemStack stack, int ticks) { return false; }
    public void resetLastActionTime() { }
    /** Strikes {@code target}, as a player's attack: AttackEntityEvent (a cancel holds the blow), then the hit with the player's attack damage. */
    public void attack(net.minecraft.world.entity.Entity target) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.AttackEntityEvent(this, target)).isCanceled()
                || !(level() instanceof net.minecraft.server.level.ServerLevel level)) return;
        target.hurtServer(level, damageSources().playerAttack(this), (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE));
    }
    /**
     * The player's own tick: its item cooldowns count down; asleep, its sleep timer counts up to 100
     * and CanContinueSleepingEvent decides, from the game's answer (still in a bed whose rule lets
     * it sleep now), whether it sleeps on or wakes.
     */
    @Override
    public void tick() {
        super.tick();
        cooldowns.tick();
        if (!isSleeping() || level().isClientSide()) return;
        sleepCounter = Math.min(sleepCounter + 1, 100);
        net.minecraft.core.BlockPos bed = getSleepingPos().orElseThrow();
        boolean may = level().getBlockState(bed).getBlock() instanceof net.minecraft.world.level.block.AbstractBedBlock block && block.getBedRule(level(), bed).canSleep(level());
        if (!net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.CanContinueSleepingEvent(this, may)).mayContinueSleeping()) stopSleepInBed(false, true);
    }
    /** Uses the hand on {@code target}: PlayerInteractEvent.EntityInteract (a cancel answers its result), the entity's own reaction, then the held item on a living one. */
    public net.minecraft.world.InteractionResult interactOn(net.minecraft.world.entity.Entity target, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 location) {
        var event = net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, target));
        if (event.isCanceled()) return event.getCancellationResult();
        net.minecraft.world.InteractionResult result = target.interact(this, hand);
        if (result.consumesAction() || !(target instanceof net.minecraft.world.entity.LivingEntity living)) return result;
        return getItemInHand(hand).interactLivingEntity(this, living, hand);
    }
    public boolean hasInfiniteMaterials() { return isCreative(); }
    /** Why a player could not lie down. */
    public record BedSleepingProblem(net.minecraft.network.chat.Component message) {
        public static final BedSleepingProblem NOT_POSSIBLE_NOW = new BedSleepingProblem(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.no_sleep"));
        public static final BedSleepingProblem NOT_POSSIBLE_HERE = new BedSleepingProblem(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.no_sleep_here"));
    }
    /** The player's own menu, open whenever no other is. */
    public net.minecraft.world.inventory.AbstractContainerMenu inventoryMenu = new net.minecraft.world.inventory.AbstractContainerMenu(null, 0) {
        @Override public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) { return net.minecraft.world.item.ItemStack.EMPTY; }
        @Override public boolean stillValid(Player player) { return true; }
    };
    public boolean mayUseItemAt(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.item.ItemStack stack) { return true; }
    public void openMenu(net.minecraft.world.MenuProvider provider, net.minecraft.core.BlockPos pos) { openMenu(provider, buf -> buf.writeBlockPos(pos)); }
    /** Opens the provider's menu, with extra data for the client's copy; a server's player does, a client's opens none itself. */
    public void openMenu(net.minecraft.world.MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) { }
    /**
     * Ignores randomly and sets no pickup delay; Minecraft's sets a 40-tick delay.
     */
    public net.minecraft.world.entity.item.ItemEntity drop(net.minecraft.world.item.ItemStack stack, boolean randomly) { if (stack.isEmpty() || level() == null) return null; net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack); level().addFreshEntity(item); return item; }
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu = inventoryMenu;
    /** Closes the open menu: the player is back on its own. */
    public void closeContainer() { containerMenu = inventoryMenu; }
    /**
     * sleepCounter is left as it is; Minecraft's sets it to 0, or 100 when not waking at once.
     */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) { stopSleeping(); }
    /** Whether it has slept long enough for the night to count (100 ticks). */
    public boolean isSleepingLongEnough() { return isSleeping() && getSleepTimer() >= 100; }
    protected int sleepCounter;
    /** Ticks asleep so far. */
    public int getSleepTimer() { return sleepCounter; }
    private final net.minecraft.world.food.FoodData foodData = new net.minecraft.world.food.FoodData();
    public net.minecraft.world.food.FoodData getFoodData() { return foodData; }
    /** Sneaking turns a use into its secondary use. */
    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }
    public void sendOverlayMessage(Component message) { }
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();

    public net.minecraft.world.item.ItemCooldowns getCooldowns() { return cooldowns; }
    /** Throws the held stack (all of it when {@code wholeStack}); the stand-in drops it from the hand. */
    public boolean drop(boolean wholeStack) {
        net.minecraft.world.item.ItemStack held = getMainHandItem();
        if (held.isEmpty()) return false;
        // The removed items go nowhere here; Minecraft's throws them as an item entity.
        if (wholeStack || held.getCount() <= 1) setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, net.minecraft.world.item.ItemStack.EMPTY);
        else held.shrink(1);
        return true;
    }
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    private Inventory inventory;
    public Inventory getInventory() { if (inventory == null) inventory = new Inventory(this); return inventory; }
    /** A player's main hand is its inventory's selected slot. */
    @Override
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) { return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? getInventory().getItem(getInventory().getSelectedSlot()) : super.getItemInHand(hand); }
    @Override
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) { if (hand == net.minecraft.world.InteractionHand.MAIN_HAND) getInventory().setItem(getInventory().getSelectedSlot(), stack); else super.setItemInHand(hand, stack); }
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); if (experienceLevel == 0) { experienceProgress = 0; totalExperience = 0; } }
    /**
     * Does nothing here; Minecraft's adds to the food data's exhaustion.
     */
    public void causeFoodExhaustion(float exhaustion) { }
    public void openMenu(net.minecraft.world.MenuProvider provider) { openMenu(provider, buf -> { }); }
    private GameProfile gameProfile;

    protected Player() {
    }

    /** Every player is of the player entity type. */
    @Override
    public net.minecraft.world.entity.EntityType<?> getType() {
        return net.minecraft.world.entity.EntityTypes.PLAYER;
    }

    public Player(Level level, GameProfile gameProfile) {
        setLevel(level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.id();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile == null ? "Player" : gameProfile.name());
    }

    public String getScoreboardName() {
        return gameProfile == null ? "Player" : gameProfile.name();
    }

    /** A message on screen (or in the action bar); the stand-in treats both as chat. */
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message);
    }

    /**
     * Always false here, so abilities and hasInfiniteMaterials report survival; Minecraft's reads
     * the game mode.
     */
    public boolean isCreative() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }
}
