package com.melnevex.adventure.integration.magic;

import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgEvents;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;
import com.melnevex.core.magic.CasterProgress;
import com.melnevex.core.magic.WornItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Ties the caster runtime to the progression: a caster's Arcana skill sets its level and
 * mana discount (via {@link Skill#perk}), worn items come from the RPG gear, and every
 * mana spend grants Arcana XP.
 *
 * The caster runtime sees only the {@link com.melnevex.core.magic.CasterProgress}
 * and {@link WornItems} hooks installed here.
 */
public final class MagicBridge {
    /**
     * Installs both hooks. Until this runs, the caster runtime has no source for caster level,
     * discount, spend XP or worn items.
     */
    public static void install() {
        CasterProgress.install(new CasterProgress() {
            @Override public int level(Player player) { return arcana(player); }

            @Override public double discount(Player player) {
                return Skill.ARCANA.perk(arcana(player));
            }

            // Rounds the mana cost to the nearest point but never grants less than 1, so a 0.3
            // spend still gives 1 XP and a 4.6 spend gives 5.
            @Override public void spent(ServerPlayer player, float tuft) {
                // At least one point of Arcana per spend, more for larger costs.
                RpgEvents.grantSkill(player, Skill.ARCANA, Math.max(1, Math.round(tuft)));
            }
        });

        WornItems.install(RpgData::gear);
    }

    /**
     * A player with no RPG data attached reads as RpgState.NEW, so an unsaved caster gets that
     * state's Arcana level, not a failure.
     */
    private static int arcana(Player player) {
        return player.getExistingData(RpgData.RPG)
                .orElse(RpgState.NEW)
                .level(Skill.ARCANA);
    }

    private MagicBridge() {}
}
