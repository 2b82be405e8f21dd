/*
 * Draws an information panel over the crosshair whenever the client player looks at a shrine
 * block. The layers handler registers draw as a GUI layer, and setup registers the powers
 * documentation entry at client setup. Each frame, draw bails out early unless gameplay is visible
 * and the hit is a shrine. It then builds a LookPanel from four sources: favour and vow read from
 * the player's client-side FAVOUR condition data, petition text from Petitions, the rite hour from
 * Rites at that position, and hallowing from the block's HALLOWED state.
 */
package com.melnevex.magic.school.divine.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.magic.school.divine.DivineConditions;
import com.melnevex.magic.school.divine.Favour;
import com.melnevex.magic.school.divine.Petitions;
import com.melnevex.magic.school.divine.Power;
import com.melnevex.magic.school.divine.Rites;
import com.melnevex.magic.school.divine.ShrineBlock;
import com.melnevex.magic.school.witchery.client.LookPanel;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The look-at panel for shrines.
 *
 * <p>Aiming at one shows the power it answers for, your favour with it, the
 * offerings it takes, its petition, any rite hour and whether it is hallowed.
 */
@EventBusSubscriber(modid = "melnevex_magic", value = Dist.CLIENT)
public final class DivineClient {
    private DivineClient() {
    }

    /**
     * Places the panel in a layer drawn directly above the vanilla crosshair, so it renders on
     * every HUD frame.
     */
    @SubscribeEvent
    static void layers(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR,
                Identifier.fromNamespaceAndPath("melnevex_magic", "shrine_panel"), DivineClient::draw);
    }

    @SubscribeEvent
    static void setup(FMLClientSetupEvent event) {
        Documentation.register("melnevex_magic", "powers");
    }

    private static void draw(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // Skips drawing when no world or player is loaded, a screen is open or the HUD is hidden,
        // so the panel only shows during plain gameplay.
        if (mc.level == null || mc.player == null
                || mc.gui.screen() != null || mc.gui.hud.isHidden()) return;
        // The type check drops any hit result whose type is not BLOCK, so only an actual block
        // under the crosshair is used.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        if (!(state.getBlock() instanceof ShrineBlock shrine)) return;

        Power power = shrine.power();
        int favour = favour(mc.player, power);
        String vowed = vowed(mc.player);

        LookPanel panel = new LookPanel(
                Component.translatable("gui.melnevex_magic.shrine.heading", power.title()),
                DivineConditions.CANDLE,
                new ItemStack(state.getBlock().asItem()));

        // Negative favour has its own label instead of a rung.
        Component rung = Component.translatable(favour < 0 ? "rung.melnevex_magic.disfavour"
                : Favour.Rung.of(favour).langKey());
        // The meter fills to favour divided by 100, with negatives clamped to zero. For example,
        // favour 40 fills 0.4, while favour -10 fills 0 and turns the text orange. The label uses
        // the vowed wording when the devotion id equals this power's id.
        panel.add(LookPanel.Row.meter(Component.translatable(
                        power.id().equals(vowed) ? "gui.melnevex_magic.shrine.favour_vowed"
                                : "gui.melnevex_magic.shrine.favour",
                        favour, rung),
                favour < 0 ? 0xFFFF6B2C : 0xFFF1E6D0,
                Math.max(0, favour) / 100f, power.accent()));

        panel.line(Component.translatable("gui.melnevex_magic.shrine.takes",
                Component.translatable(power.langKey() + ".offerings")), 0xFFCDBFA5);

        Petitions.Petition pet = Petitions.of(power);
        panel.line(Component.translatable("gui.melnevex_magic.shrine.answers", pet.title(), Petitions.terms(pet)), 0xFFCDBFA5);

        Rites.Hour hour = Rites.at(mc.level, pos);
        // A rite line appears only when the hour here is not NONE; its key ends with that hour's
        // id.
        if (hour != Rites.Hour.NONE)
            panel.line(Component.translatable("gui.melnevex_magic.shrine.rite." + hour.id()), 0xFFFFB319);
        // Reads the block state flag rather than the hallows store, since the client sees only the
        // mirrored property.
        if (state.getValue(ShrineBlock.HALLOWED))
            panel.line(Component.translatable("gui.melnevex_magic.shrine.hallowed", 16), 0xFF9BE34A);

        // Chooses the controls hint by whether the player has vowed to any power, not just this
        // one.
        panel.line(Component.translatable(vowed == null
                ? "gui.melnevex_magic.shrine.controls" : "gui.melnevex_magic.shrine.controls_vowed"), 0xFFA0937D);
        panel.draw(graphics, mc.font);
    }

    private static int favour(Player player, Power power) {
        // Looks up this power's favour as an int under its id in the FAVOUR condition data, and
        // returns 0 when the condition or key is absent.
        return Conditions.get(player, DivineConditions.FAVOUR.getId()).map(Condition::data)
                .map(d -> d.getIntOr(power.id(), 0)).orElse(0);
    }

    private static String vowed(Player player) {
        // Returns the vowed power id from the "devotion" string, or null when the condition or key
        // is absent; draw treats null as no vow.
        return Conditions.get(player, DivineConditions.FAVOUR.getId()).map(Condition::data)
                .flatMap(d -> d.getString("devotion")).orElse(null);
    }
}
