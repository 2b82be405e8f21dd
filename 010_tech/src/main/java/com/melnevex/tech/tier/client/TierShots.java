package com.melnevex.tech.tier.client;

import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.client.ui.UiToast;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.FirstsLedger;
import com.melnevex.tech.tier.TierFirsts;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Capture shots for the tier slice: world's-first toasts, chat announcements, and field-guide pages under fixed
 * ledger masks.
 */
final class TierShots {

    /** Fixed maker id for the announcement shots. */
    private static final UUID GOAT = new UUID(0, 1);

    private TierShots() {
    }

    static void registerAll() {
        ScreenCapture.registerWhole("tier_first_toasts", player -> new ToastPreview(List.of(
              TierFirstsClient.toast(new FirstsLedger.Notice(Tier.T1,
                    FirstsLedger.Beat.FIRST_LIGHT, false, "melnevex_tech:electric_furnace_1")),
              TierFirstsClient.toast(new FirstsLedger.Notice(Tier.T2,
                    FirstsLedger.Beat.FIRST_LIGHT, true, "melnevex_tech:electric_furnace_2")),
              TierFirstsClient.toast(new FirstsLedger.Notice(Tier.T5,
                    FirstsLedger.Beat.FIRST_LIGHT, false, "melnevex_tech:electric_furnace_5")),
              TierFirstsClient.toast(new FirstsLedger.Notice(Tier.T8,
                    FirstsLedger.Beat.FIRST_LIGHT, true, "melnevex_tech:electric_furnace_8")),
              TierFirstsClient.toast(new FirstsLedger.Notice(Tier.T9,
                    FirstsLedger.Beat.FIRST_LIGHT, false, "melnevex_tech:electric_furnace_9")),
              TierFirstsClient.toast(new FirstsLedger.Notice(Tier.T10,
                    FirstsLedger.Beat.SHOWPIECE, true, "")))));
        // Server firsts and a later first for the same tier, then another first and a showpiece.
        ScreenCapture.registerChat("tier_first_announcements", List.of(
              line(Tier.T2, FirstsLedger.Beat.FIRST_LIGHT, "Goat & Co.", true),
              line(Tier.T2, FirstsLedger.Beat.FIRST_LIGHT, "Kid Works", false),
              line(Tier.T5, FirstsLedger.Beat.FIRST_LIGHT, "Goat & Co.", true),
              line(Tier.T10, FirstsLedger.Beat.SHOWPIECE, "Goat & Co.", true)));
        // Field-guide pages with the client's ledger mask pinned: the first two tiers reached, nothing reached,
        // and only the last tier reached.
        guide("field_guide_tiers_1_ladder", 0b11, 0);
        // Mask 0b11 marks the first two tiers as reached, by ordinal bit.
        guide("field_guide_tiers_2_steam_open", 0b11, 2);
        guide("field_guide_tiers_3_valve_locked", 0b11, 3);
        guide("field_guide_tiers_4_steel_locked", 0b11, 4);
        // With nothing reached, page 1 still opens because pages below 2 are never locked.
        guide("field_guide_tiers_5_hearth_locked", 0, 1);
        // Only the bit at T10's ordinal is set, while page 10 covers tier 9.
        guide("field_guide_tiers_6_world_open", 1 << Tier.T10.ordinal(), 10);
    }

    /** One announcement line for the chat shot. */
    private static Supplier<Component> line(Tier tier, FirstsLedger.Beat beat, String maker, boolean serverFirst) {
        // Every announcement uses the same fixed id and a zero time, so the captures come out the
        // same each run.
        return () -> TierFirsts.announcement(new FirstsLedger.Moment(GOAT, maker, tier,
              beat, serverFirst, 0));
    }

    /** Open the guide at a tier page with the client's ledger picture pinned at the given mask. */
    private static void guide(String name, int pictureMask, int page) {
        ScreenCapture.registerWhole(name, player -> {
            TierFirstsClient.showForCapture(pictureMask);
            return new DocumentationScreen(null, TierFirstsClient.TOPIC).atPage(page);
        });
    }

    /** A stack of toasts down the right edge of the screen, with no background drawn. */
    private static final class ToastPreview extends Screen {

        private final List<UiToast> toasts;

        ToastPreview(List<UiToast> toasts) {
            super(Component.empty());
            this.toasts = toasts;
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // No background, so whatever is behind the screen stays visible.
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
            // Toasts are stacked from the top, each placed directly below the last by its own
            // height and aligned to the right edge.
            int y = 0;
            for (UiToast toast : toasts) {
                g.pose().pushMatrix();
                g.pose().translate(width - toast.width(), y);
                // Drawn at a fixed time of 1000 ms into the toast, so each capture catches it at
                // the same point.
                toast.extractRenderState(g, font, 1_000);
                g.pose().popMatrix();
                y += toast.height();
            }
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }
}
