/*
 * Adds JEI information pages for the travel blocks and items. Each tiered family (zip anchors,
 * bellows pumps, balance heads) is walked tier by tier, skipping tiers that TierContent.available
 * rejects, and each page's translation arguments are filled from that tier's spec record. The
 * trolley, bell and balance car get fixed text pages. Every block and item is fetched through
 * get() on its registered holder, so register needs the registries already filled.
 */
package com.melnevex.tech.travel;

import com.melnevex.core.tier.Tier;
import com.melnevex.tech.tier.TierContent;
import com.melnevex.tech.tier.TierStat;
import com.melnevex.tech.travel.bell.BellContent;
import com.melnevex.tech.travel.bell.BellowsTier;
import com.melnevex.tech.travel.waterlift.BalanceContent;
import com.melnevex.tech.travel.waterlift.BalanceTier;
import com.melnevex.tech.travel.zipline.ZipContent;
import com.melnevex.tech.travel.zipline.ZipTier;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;

/** The Travel guide in JEI. */
public final class TravelJei {

    /**
     * Never instantiated; register is the only entry point.
     */
    private TravelJei() {
    }

    public static void register(IRecipeRegistration registration) {
        // The tier tables, from the tables themselves; a disabled tier is left out.
        for (Tier tier : ZipContent.ANCHORS.tiers()) {
            // A tier listed by the family but rejected here shows no page in JEI.
            if (!TierContent.available(tier)) {
                continue;
            }
            ZipTier spec = ZipContent.ANCHORS.spec(tier);
            // If a listed tier has no block, orElseThrow stops the whole registration with
            // NoSuchElementException rather than skipping that tier.
            registration.addIngredientInfo(ZipContent.ANCHORS.block(tier).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.zip_anchor_info", tier.label(),
                            TierStat.number(spec.topSpeed()), spec.span(), TierStat.number(spec.minGradePercent())));
        }
        // Untiered items take one fixed text with no arguments.
        registration.addIngredientInfo(ZipContent.TROLLEY_ITEM.get(),
                Component.translatable("jei.melnevex_tech.zip_trolley_info"));
        registration.addIngredientInfo(BellContent.BELL_ITEM.get(),
                Component.translatable("jei.melnevex_tech.diving_bell_info"));
        for (Tier tier : BellContent.PUMPS.tiers()) {
            if (!TierContent.available(tier)) {
                continue;
            }
            BellowsTier spec = BellContent.PUMPS.spec(tier);
            // The arguments follow the translation's placeholder order: label, stroke litres,
            // maximum atmospheres, depth in metres. Reordering them changes which number appears
            // in which place.
            registration.addIngredientInfo(BellContent.PUMPS.block(tier).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.bellows_pump_info", tier.label(),
                            TierStat.number(spec.strokeL()), TierStat.number(spec.maxAtm()),
                            TierStat.number(spec.depthM())));
        }
        for (Tier tier : BalanceContent.HEADS.tiers()) {
            if (!TierContent.available(tier)) {
                continue;
            }
            BalanceTier spec = BalanceContent.HEADS.spec(tier);
            // Tank litres, rope and fill rate are passed as they are, while speed goes through
            // TierStat.number like the decimal stats of the other families.
            registration.addIngredientInfo(BalanceContent.HEADS.block(tier).orElseThrow().get(),
                    Component.translatable("jei.melnevex_tech.balance_head_info", tier.label(), spec.tankL(),
                            TierStat.number(spec.speed()), spec.rope(), spec.fillMbps()));
        }
        registration.addIngredientInfo(BalanceContent.CAR_ITEM.get(),
                Component.translatable("jei.melnevex_tech.balance_car_info"));
    }
}
