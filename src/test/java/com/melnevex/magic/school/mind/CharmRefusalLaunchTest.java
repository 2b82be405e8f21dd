package com.melnevex.magic.school.mind;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.RpgData;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** Fear and charms refuse a mob above the caster's level cap, read from Adventure's mob rank. */
class CharmRefusalLaunchTest {

    @Test
    void aMobAboveTheCapIsRefusedAndAPlayerNever() {
        ServerPlayer caster = Launcher.start(false).player();
        Entity made = BuiltInRegistries.ENTITY_TYPE
                .getOptional(Identifier.fromNamespaceAndPath("melnevex_adventure", "emberkin")).orElseThrow()
                .create(caster.level(), EntitySpawnReason.COMMAND);
        LivingEntity mob = (LivingEntity) made;
        // This is the cap for level 0 at power 1.0, the power every check below passes unless
        // stated.
        int cap = MindRules.levelCap(0, 1.0);

        mob.setData(RpgData.MOB.get(), new MobInfo(cap, 0));
        // A mob exactly at the cap is not refused.
        assertNull(Charms.whyNotFear(caster, mob, 1.0), "a mob at the cap was refused");
        // An elite one at the same level is past the cap; so is an ordinary one a level above.
        mob.setData(RpgData.MOB.get(), new MobInfo(cap, 1));
        assertNotNull(Charms.whyNotFear(caster, mob, 1.0), "an elite at the cap was taken");
        mob.setData(RpgData.MOB.get(), new MobInfo(cap + 1, 0));
        Component why = Charms.whyNotFear(caster, mob, 1.0);
        assertNotNull(why, "a mob above the cap was taken");
        // More power raises the cap.
        assertNull(Charms.whyNotFear(caster, mob, 2.0));
        // The caster is its own target here. A player is never checked against the mob rank.
        assertNull(Charms.whyNotFear(caster, caster, 1.0), "players are never refused by rank");
    }
}
