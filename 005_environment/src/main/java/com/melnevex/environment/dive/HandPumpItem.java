package com.melnevex.environment.dive;

import com.melnevex.core.environment.BreathingGas;
import com.melnevex.core.environment.CoreEnvironment;
import com.melnevex.core.environment.Environment;
import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/**
 * The hand pump. Hold use and every {@value #STROKE_TICKS} ticks one stroke
 * {@link com.melnevex.core.environment.BreathingGas#fill fills} the local air into the target tank,
 * up to the pump's own ceiling of {@value #MAX_ATM} atm. Each stroke costs a little food. Target: a
 * tank in the other hand first, else the worn tank. Under water it refuses.
 */
public final class HandPumpItem extends Item {
    /** The pump's own fill ceiling. */
    public static final double MAX_ATM = 50.0;
    /** Litres drawn per stroke at the local pressure. */
    public static final double STROKE_L = 8.0;
    /** Ticks per stroke. */
    public static final int STROKE_TICKS = 10;
    /** Food exhaustion per stroke. */
    static final float STROKE_FOOD = 0.05f;

    public HandPumpItem(Item.Properties properties) {
        super(properties);
    }

    /** The target tank for a pump held in {@code pumpHand}: the other hand first, the equipped tank second. */
    public static ItemStack target(Player player, InteractionHand pumpHand) {
        // The tank in the other hand wins; the worn tank is used only when that hand holds no
        // tank.
        ItemStack other = player.getItemInHand(pumpHand == InteractionHand.MAIN_HAND
            ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
        if (other.getItem() instanceof ScubaTankItem) {
            return other;
        }
        return DiveGear.tank(player);
    }

    /** One stroke's edit of the tank gas. */
    public static BreathingGas stroke(BreathingGas gas, double ambientAtm, double oxygen) {
        // Each stroke draws 8 L times the local pressure, topped at 50 atm. At 1 atm that is 8 L
        // of local air with no helium.
        return gas.fill(STROKE_L * Math.max(0.0, ambientAtm), oxygen, 0.0, MAX_ATM);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack tank = target(player, hand);
        String key = "message.melnevex_environment.hand_pump.";
        if (tank.isEmpty()) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable(key + "no_tank"));
            }
            return InteractionResult.FAIL;
        }
        if (player.isEyeInFluid(FluidTags.WATER)) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable(key + "under_water"));
            }
            return InteractionResult.FAIL;
        }
        BreathingGas gas = ScubaTankItem.gas(tank);
        // The ceiling is the lower of the pump's own limit and the tank's maximum fill. Stopping
        // 1e-6 short of it keeps rounding from allowing an endless stroke.
        if (gas.pressureAtm() >= Math.min(MAX_ATM, gas.maxFillAtm()) - 1e-6) {
            if (!level.isClientSide()) {
                player.sendOverlayMessage(Component.translatable(key + "full",
                    Units.atmospheres(gas.pressureAtm())));
            }
            return InteractionResult.FAIL;
        }
        // The actual pumping happens in onUseTick while use is held; here the method only checks
        // and starts.
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack pump, int ticksRemaining) {
        if (level.isClientSide() || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // With the 72 000-tick duration, elapsed counts up from 0. Strokes land at 10, 20 and so
        // on, and tick 0 never strokes.
        int elapsed = getUseDuration(pump, entity) - ticksRemaining;
        if (elapsed <= 0 || elapsed % STROKE_TICKS != 0) {
            return; // one stroke every STROKE_TICKS ticks
        }
        InteractionHand hand = player.getUsedItemHand();
        ItemStack tank = target(player, hand);
        String key = "message.melnevex_environment.hand_pump.";
        // Both conditions are checked again on every stroke, since the player can swap hands or
        // dive mid-use.
        if (tank.isEmpty() || player.isEyeInFluid(FluidTags.WATER)) {
            // no tank in reach or under water: stop pumping
            player.stopUsingItem();
            return;
        }
        Reading surface = Environment.read(level, BlockPos.containing(player.getEyePosition()));
        // The local oxygen fraction is taken from the partial pressures; if the pressure is zero
        // it falls back to air's fraction.
        double oxygen = surface.pressureKpa() > 0.0
            ? Math.clamp(surface.oxygenKpa() / surface.pressureKpa(), 0.0, 1.0) : GasMix.AIR.oxygen();
        BreathingGas before = ScubaTankItem.gas(tank);
        BreathingGas after = stroke(before, surface.pressureAtm(), oxygen);
        // If the stroke adds nothing, the tank has reached a ceiling, so pumping stops rather than
        // spinning on.
        if (after.pressureAtm() <= before.pressureAtm() + 1e-9) {
            player.sendOverlayMessage(Component.translatable(key + "full", Units.atmospheres(before.pressureAtm())));
            player.stopUsingItem();
            return;
        }
        tank.set(CoreEnvironment.BREATHING_GAS, after);
        // food per stroke, and a piston sound whose pitch rises with the tank pressure
        player.causeFoodExhaustion(STROKE_FOOD);
        level.playSound(null, player.getX(), player.getY() + 0.8, player.getZ(),
            SoundEvents.PISTON_CONTRACT, SoundSource.PLAYERS, 0.25f,
            1.5f + 0.3f * (float) (after.pressureAtm() / MAX_ATM));
        player.sendOverlayMessage(Component.translatable(key + "stroke",
            Math.round(after.pressureAtm()), Math.round(Math.min(MAX_ATM, after.maxFillAtm()))));
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        // This is long enough to act as unbounded use, and it ends only through stopUsingItem or
        // release.
        return 72_000;
    }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.BRUSH;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
        String key = "item.melnevex_environment.hand_pump";
        tooltip.accept(Component.translatable(key + ".desc", Math.round(MAX_ATM))
            .withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(key + ".hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
