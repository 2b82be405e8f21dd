package com.melnevex.environment.dive;

import com.melnevex.core.environment.Reading;
import com.melnevex.core.environment.Units;
import com.melnevex.environment.EnvironmentContent;
import com.melnevex.environment.Instrument;
import com.melnevex.environment.InstrumentItem;

import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/// The dive computer.
///
/// Right click shows the readout as an overlay message: under water the depth, the stop or no-stop time and
/// the tank; on land the remaining ceiling or the safe altitude, with the tank.
public final class DiveComputerItem extends InstrumentItem {

    public DiveComputerItem(final Item.Properties properties) {
        super(Instrument.DIVE_COMPUTER, properties);
    }

    @Override
    public InteractionResult use(final Level level, final Player player, final InteractionHand hand) {
        // On the client the click only succeeds; the readout is built and sent on the server
        // alone.
        if (level.isClientSide()) return InteractionResult.SUCCESS;

        if (player instanceof ServerPlayer sp) player.sendOverlayMessage(readout(sp));

        // A short cooldown between reads.
        player.getCooldowns().addCooldown(player.getItemInHand(hand), 10);
        return InteractionResult.SUCCESS_SERVER;
    }

    /// The readout line for the player's current state, or a waking line until the readout and the reading
    /// are available.
    ///
    ///@param player the server player
    static Component readout(final ServerPlayer player) {
        final String key = "message.melnevex_environment.dive_computer";
        final DiveReadout r = player.getExistingDataOrNull(Diving.READOUT.get());
        final Reading reading = player.getExistingData(EnvironmentContent.READING).orElse(null);

        // Nothing to show until the readout is ready and a reading exists.
        if (r == null || !r.has(DiveReadout.COMPUTER) || reading == null) return Component.translatable(key + ".waking");

        final Component gas = r.has(DiveReadout.TANK)
                ? Component.translatable(key + ".gas", r.gas().name(), Units.atmospheres(r.tankAtm()), clock(r.gasS()))
                : Component.translatable(key + ".no_tank");

        if (reading.underwater()) {
            final Component plan = r.stopM() > 0
                    ? Component.translatable(key + ".stop", Units.metres(r.stopM()),
                            Units.metres(Math.max(0f, r.ceilingM())), clock(r.toSurfaceS()))
                    : Component.translatable(key + ".no_stop", minutes(r.noStopS()));
            return Component.translatable(key + ".under", Units.metres(reading.depthM()), plan, gas);
        }

        // Out of the water with a ceiling still below the surface.
        if (r.ceilingM() > 0.3) {
            return Component.translatable(key + ".surface_debt", Units.metres(r.ceilingM()), Units.altitude(r.safeAltM()));
        }

        // Otherwise the safe altitude, when there is a finite one.
        return Float.isFinite(r.safeAltM())
                ? Component.translatable(key + ".surface", Units.altitude(r.safeAltM()), gas)
                : Component.translatable(key + ".clear", gas);
    }

    /// Seconds as `m:ss`, negatives shown as zero.
    ///
    ///@param seconds whole seconds
    static String clock(final long seconds) {
        final long s = Math.max(0, seconds);
        // Example: 125 gives "2:05"; -3 gives "0:00".
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /// Whole minutes, or `99+` at the cap.
    static String minutes(final int seconds) {
        // Only the capped value reads as "99+"; anything less is cut down to whole minutes, so 59
        // s shows as 0.
        return seconds >= DiveComputer.MAX_S ? "99+" : Integer.toString(seconds / 60);
    }

    @Override
    public void appendHoverText(
            final ItemStack stack, final Item.TooltipContext context, final TooltipDisplay display,
            final Consumer<Component> tooltip, final TooltipFlag flag) {
        final String key = "item.melnevex_environment.dive_computer";
        tooltip.accept(Component.translatable(key + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.accept(Component.translatable(key + ".hint").withStyle(ChatFormatting.DARK_GRAY));
    }
}
