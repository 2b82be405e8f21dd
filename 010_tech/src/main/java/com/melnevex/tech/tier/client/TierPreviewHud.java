/*
 * Draws a HUD layer above the vanilla crosshair, but only while the main-hand item is a
 * TierKitItem and the crosshair rests on a block whose block is a TieredBlock. TierUpgrade.check
 * on the block state and the kit's tier decides what is shown. On any result but UPGRADED, the
 * panel shows the title and the result's message in red. Otherwise it shows the title in green and
 * one line per stat, built from the family's spec for the block's tier and for the kit's tier.
 */
package com.melnevex.tech.tier.client;

import com.melnevex.core.client.ui.Ui;
import com.melnevex.tech.tier.TierKitItem;
import com.melnevex.tech.tier.TierSpec;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.tier.TierUpgrade;
import com.melnevex.tech.tier.TieredBlock;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * While the player holds a tier kit and looks at a tiered machine, a small panel beside the
 * crosshair previews the upgrade: whether the kit fits, and each stat now and after, green where
 * the kit makes it better.
 */
public final class TierPreviewHud {

    private static final Identifier ID = Identifier.fromNamespaceAndPath("melnevex_tech", "tier_preview");
    /**
     * ARGB colours at full alpha: BETTER marks an accepted title and improving stats, SAME is
     * neutral text, REFUSED is the reason an upgrade fails.
     */
    private static final int BETTER = 0xFF9BE34A;
    private static final int SAME = 0xFFCDBFA5;
    private static final int REFUSED = 0xFFFF4D4D;

    private TierPreviewHud() {}

    public static void register(RegisterGuiLayersEvent event) {
        event.registerAbove(VanillaGuiLayers.CROSSHAIR, ID, TierPreviewHud::draw);
    }

    private static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.options.hideGui) return;
        ItemStack held = mc.player.getMainHandItem();
        if (!(held.getItem() instanceof TierKitItem kit)) return;
        // A miss is still a BlockHitResult, so its type is checked as well.
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        BlockState state = mc.level.getBlockState(hit.getBlockPos());
        if (!(state.getBlock() instanceof TieredBlock block)) return;

        // The panel starts 12 px right of and 8 px below screen centre; each further line is 10 px
        // lower.
        int x = g.guiWidth() / 2 + 12;
        int y = g.guiHeight() / 2 + 8;
        TierUpgrade.Result result = TierUpgrade.check(state, kit.tier());
        Component title = Component.translatable("tier.melnevex_tech.preview",
                block.tierFamily().name(), block.tier().number(), kit.tier().number());
        // Every result other than UPGRADED is a refusal, and its translation key is filled with
        // the block's tier number and the kit's tier number.
        if (result != TierUpgrade.Result.UPGRADED) {
            Ui.text(g, mc.font, title, x, y, SAME);
            Ui.text(g, mc.font, Component.translatable(result.key(), block.tier().number(), kit.tier().number()),
                    x, y + 10, REFUSED);
            return;
        }
        Ui.text(g, mc.font, title, x, y, BETTER);
        for (Component line : lines(block.tierFamily().spec(block.tier()), block.tierFamily().spec(kit.tier()))) {
            y += 10;
            Ui.text(g, mc.font, line, x, y, SAME);
        }
    }

    /** One line per stat: its name, the figure now and after, coloured green when it improves. */
    static List<Component> lines(TierSpec now, TierSpec next) {
        List<TierStat> before = now.stats();
        List<TierStat> after = next.stats();
        java.util.ArrayList<Component> out = new java.util.ArrayList<>();
        // Stats are paired by index, so both specs must list them in the same order; extras in the
        // longer list are dropped, e.g. 3 stats now and 4 after give 3 lines.
        for (int i = 0; i < Math.min(before.size(), after.size()); i++) {
            TierStat a = before.get(i);
            TierStat b = after.get(i);
            out.add(Component.translatable("tier.melnevex_tech.stat." + a.key())
                    .append(" " + a.text() + " \u2192 " + b.text())
                    .withColor(a.improvedBy(b) ? BETTER : SAME));
        }
        return out;
    }
}
