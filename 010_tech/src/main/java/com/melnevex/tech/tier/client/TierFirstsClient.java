package com.melnevex.tech.tier.client;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.ui.UiToast;
import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.FirstsLedger;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierFirstsPayload;
import com.melnevex.tech.tier.TierKitItem;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The client half of the world's firsts: toasts delivered by {@link TierFirstsPayload}, and the field guide's
 * chapter locks read from the same feed.
 *
 * <p>A toast names the tier's age, shows the tier's badge and style, and plays the challenge sound for a server first.
 */
public final class TierFirstsClient {

    public static final String TOPIC = "tiers";

    /** How long a toast stays on screen. */
    private static final long TOAST_MS = 7_000;

    /** This world's ledger, as far as this player has been told, as a bit mask of tiers. */
    private static int reached;

    private TierFirstsClient() {
    }

    static void init(IEventBus modBus) {
        modBus.addListener(TierFirstsClient::payloads);
        // Cleared on logout so the mask from one world does not unlock pages in the next.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> reached = 0);
        Documentation.lock("melnevex_tech", TOPIC, TierFirstsClient::page);
    }

    private static void payloads(RegisterClientPayloadHandlersEvent event) {
        event.register(TierFirstsPayload.TYPE, (payload, context) -> receive(payload));
    }

    /** Update the ledger picture and queue any toasts. */
    static void receive(TierFirstsPayload payload) {
        // The payload's mask replaces the stored one rather than being merged into it.
        reached = payload.reached();
        for (FirstsLedger.Notice notice : payload.notices()) {
            UiToast.show(toast(notice));
        }
    }

    /** Which tiers this world has any record of, as the field guide's locks read it. */
    public static int reached() {
        return reached;
    }

    /** Pins the ledger mask for screen captures. */
    static void showForCapture(int pictureMask) {
        reached = pictureMask;
    }

    /** The toast for one notice; also used by the capture shots. */
    public static UiToast toast(FirstsLedger.Notice notice) {
        final Tier tier = notice.tier();
        // Any beat other than FIRST_LIGHT uses the showpiece keys.
        final boolean light = notice.beat() == FirstsLedger.Beat.FIRST_LIGHT;
        final String kind = light ? "toast.melnevex_tech.first" : "toast.melnevex_tech.showpiece";
        final Component eyebrow = Component.translatable(notice.serverFirst()
              ? "toast.melnevex_tech.first.server" : kind);
        final Component title = Component.translatable(kind + ".title", tier.age());
        final Component detail = Component.translatable(
              "toast.melnevex_tech.first.detail", verb(tier));
        // Only a server first plays a sound; for other notices a null sound is passed.
        final UiToast toast = new UiToast(eyebrow, title, detail, tier.style().trim())
              .badge(tier)
              .time(TOAST_MS)
              .sound(notice.serverFirst() ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : null);
        final ItemStack icon = icon(notice.icon());
        return icon.isEmpty() ? toast : toast.icon(icon);
    }

    /** The tier's verb, used in the toast's detail line. */
    public static Component verb(Tier tier) {
        return Component.translatable("tier.melnevex_tech.verb." + tier.ageId());
    }

    private static ItemStack icon(String id) {
        // An empty or unparsable id, or an id with no registered item, leads to a toast without an
        // icon.
        final Identifier key = id.isEmpty() ? null : Identifier.tryParse(id);
        if (key == null) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(key).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /** The field guide's locks, read from the same ledger picture the toasts grow. */
    private static Documentation.Page page(int number, Documentation.Page page) {
        // Pages 0 and 1 are never locked.
        if (number < 2) {
            return page;
        }
        // Page n covers tier n - 1.
        final Tier tier = Tier.of(number - 1).orElse(null);
        if (tier == null || FirstsLedger.chapterOpen(reached, tier)) {
            return page;
        }
        return new Documentation.Page(page.title(), I18n.get("guide.melnevex_tech.tiers.locked", tier.number())
              + "\n\n" + hint(tier));
    }

    /** What to do to open the tier's chapter. */
    private static String hint(Tier tier) {
        // The first tier has no kit to point to, so its hint names a different way to open it.
        if (tier == Tier.T1) {
            return I18n.get("guide.melnevex_tech.tiers.locked.first");
        }
        // The hint names the tier below, for example tier 4's chapter points at a tier 3 machine
        // and the tier 4 kit.
        return TierContent.kit(tier)
              .map(kit -> I18n.get("guide.melnevex_tech.tiers.locked.kit", tier.number() - 1,
                    kit.get().getDefaultInstance().getHoverName().getString()))
              .orElseGet(() -> I18n.get("guide.melnevex_tech.tiers.locked.later"));
    }
}
