package com.melnevex.core.bond;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Event wiring for bonds, and the guard against hitting those one may not harm.
 */
@EventBusSubscriber(modid = "melnevex_core")
public final class CoreBonds {

    private CoreBonds() {}

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        event.register(NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
                BondKinds.id("bond"), () -> Bonds.ATTACHMENT);
        BondGameTests.registerFunctions(event);
    }

    @SubscribeEvent
    public static void registerTests(RegisterGameTestsEvent event) {
        BondGameTests.register(event);
    }

    /**
     * Cancels incoming damage whose attacker may not harm the target, by the
     * same {@link Allegiance#harm} verdict the gametests check.
     */
    @SubscribeEvent
    public static void guard(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        Entity attacker = event.getSource().getEntity();
        // Harm with no attacking entity, and harm done to oneself, is never vetoed.
        if (attacker == null || attacker == target) return;
        // A null third argument asks for the same verdict the gametests check.
        if (!Allegiance.harm(attacker, target, null).allowed()) {
            event.setCanceled(true);
        }
    }
}
