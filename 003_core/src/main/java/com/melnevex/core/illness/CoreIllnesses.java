package com.melnevex.core.illness;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;
import com.melnevex.core.resist.ResistRules;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The illnesses core ships, their condition kinds, and the everyday ways they are caught where the
 * world's {@link IllnessSystem#NATURAL_ILLNESS natural illness} rule is on: rotten flesh gives food
 * poisoning, a zombie's bite a wound infection. Colds, influenza and spore lung pass between
 * bodies through the air once someone carries them.
 */
public final class CoreIllnesses {

    /**
     * Each id's path also names the illness's condition kind in the register below.
     */
    public static final Identifier COMMON_COLD = IllnessSystem.id("common_cold");
    public static final Identifier INFLUENZA = IllnessSystem.id("influenza");
    public static final Identifier FOOD_POISONING = IllnessSystem.id("food_poisoning");
    public static final Identifier WOUND_INFECTION = IllnessSystem.id("wound_infection");
    public static final Identifier SPORE_LUNG = IllnessSystem.id("spore_lung");

    /** The chance one helping of rotten flesh makes the eater ill. */
    static final double ROTTEN_FLESH_CHANCE = 0.3;
    /** The chance one damaging zombie hit infects the wound. */
    static final double BITE_CHANCE = 0.05;

    private static final DeferredRegister<ConditionKind> KINDS = DeferredRegister.create(ConditionKinds.KEY, "melnevex_core");

    private CoreIllnesses() {
    }

    /** Registers the catalog, the kinds and the catching hooks. */
    public static void register(IEventBus modBus) {
        // Every illness is added before KINDS is attached to the mod bus, so all kinds exist when
        // the registry event fires.
        add(Illness.of(COMMON_COLD).depth(1).air(4.0, 0.05).incubation(1200, 2400).runs(12000, 3)
                .immunity(48000).build());
        add(Illness.of(INFLUENZA).depth(3).air(6.0, 0.08).incubation(2400, 4800).runs(24000, 4)
                .immunity(120000).build());
        // Disease 60 or more keeps influenza out.
        ResistRules.registerCondition(INFLUENZA, ResistRule.of(ResistKind.DISEASE, 60));
        add(Illness.of(FOOD_POISONING).depth(2).route(Route.FOOD).incubation(200, 600)
                .runs(6000, 2).immunity(0).build());
        add(Illness.of(WOUND_INFECTION).depth(3).route(Route.BITE).incubation(1200, 2400)
                .runs(18000, 3).immunity(24000).build());
        add(Illness.of(SPORE_LUNG).depth(4).route(Route.SPORES).air(3.0, 0.02)
                .incubation(2400, 6000).runs(36000, 4).immunity(240000).build());
        KINDS.register(modBus);
        // These are game events, so they go on the game bus, not the mod bus.
        NeoForge.EVENT_BUS.addListener(CoreIllnesses::ate);
        NeoForge.EVENT_BUS.addListener(CoreIllnesses::bitten);
    }

    private static void add(Illness illness) {
        Illnesses.register(illness);
        // The kind is built only when the registry asks for it. Two illnesses with the same id
        // path would clash here.
        KINDS.register(illness.kind().getPath(), () -> Illnesses.kind().stages(illness.stages()).build());
    }

    /** Rotten flesh, once swallowed, may give food poisoning. */
    static void ate(LivingEntityUseItemEvent.Finish event) {
        LivingEntity eater = event.getEntity();
        ItemStack item = event.getItem();
        // Only on the server and only while the world's natural-illness rule is on.
        if (!(eater.level() instanceof ServerLevel level) || !IllnessSystem.natural(level)
                || !item.is(Items.ROTTEN_FLESH)) {
            return;
        }
        Illnesses.get(FOOD_POISONING).ifPresent(illness ->
                Illnesses.expose(eater, illness, Origin.item(item.copyWithCount(1), eater), ROTTEN_FLESH_CHANCE));
    }

    /** A zombie's damaging hit may infect the wound. */
    static void bitten(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        if (!(victim.level() instanceof ServerLevel level) || !IllnessSystem.natural(level)
                || !(attacker instanceof Zombie) || event.getHealthDamage() <= 0) {
            return;
        }
        Illnesses.get(WOUND_INFECTION).ifPresent(illness ->
                Illnesses.expose(victim, illness, Origin.of(attacker, victim), BITE_CHANCE));
    }
}
