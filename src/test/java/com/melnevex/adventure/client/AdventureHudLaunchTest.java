package com.melnevex.adventure.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.adventure.progression.AdventureData;
import com.melnevex.adventure.progression.AdventureProgression;
import com.melnevex.adventure.rpg.Affix;
import com.melnevex.adventure.rpg.MobInfo;
import com.melnevex.adventure.rpg.RpgData;
import com.melnevex.adventure.rpg.RpgState;
import com.melnevex.adventure.rpg.Skill;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** With --client the adventure HUD layers show what the server sends: a kill's XP, a skill-up, the new level, the aimed mob. */
class AdventureHudLaunchTest {

    @Test
    void theHudShowsAKillsXpASkillUpTheNewLevelAndTheAimedMobsLevelAndAffixes() throws InterruptedException {
        // true starts a client, so the Gui layers can be drawn.
        Launcher launcher = Launcher.start(true);
        ServerPlayer player = launcher.player();
        Minecraft mc = Minecraft.getInstance();
        // Combat a few points short of its first level.
        player.setData(RpgData.RPG, RpgState.NEW.plusSkill(Skill.COMBAT, Skill.totalForLevel(1) - 5));
        AdventureProgression.set(player, AdventureData.get(player).withXp(0).respec());
        // One tick lets the server's state reach the client before drawing.
        launcher.tick(1);
        // A champion (two affixes) the crosshair rests on: the client has no copy of it, so the aim is given.
        Zombie zombie = EntityTypes.ZOMBIE.create(player.level());
        zombie.setData(RpgData.MOB, new MobInfo(12, Affix.FROST.bit() | Affix.VENOMOUS.bit()));
        zombie.setPos(player.getX() + 2, player.getY(), player.getZ());
        player.level().addFreshEntity(zombie);
        mc.hitResult = new EntityHitResult(zombie);
        try {
            List<String> shown = drawn(mc);
            // The aimed mob's label reads "Lv <level> <name>".
            assertTrue(shown.contains("Lv 12 " + zombie.getDisplayName().getString()), shown.toString());
            assertTrue(shown.contains(Component.translatable(Affix.FROST.langKey()).getString()
                    + " " + Component.translatable(Affix.VENOMOUS.langKey()).getString()), shown.toString());

            // Killed by the player: the hit trains combat, the death pays XP, and the level rises.
            zombie.hurtServer(player.level(), player.level().damageSources().playerAttack(player), 1000.0F);
            // XP and level are read before the tick, because the feed shows this whole amount.
            long xp = AdventureData.get(player).xp();
            int level = AdventureData.get(player).level();
            assertTrue(level > 0, "the kill raised no level");
            launcher.tick(1);
            Thread.sleep(300); // the feed's lines slide in over a quarter second
            shown = drawn(mc);
            String feed = String.join("\n", shown);
            // The feed line is "+<xp> XP", two spaces, then the mob type and "(level 12)".
            assertTrue(feed.contains("+" + xp + " XP  " + zombie.getType().getDescription().getString() + " (level 12)"), feed);
            assertTrue(shown.contains(Component.translatable("hud.melnevex_adventure.skill_up",
                    Component.translatable(Skill.COMBAT.langKey()), RpgData.rpg(player).level(Skill.COMBAT)).getString()), feed);
            assertTrue(shown.contains("Level " + level), feed);
        } finally {
            // The launcher's player and client state are reset, so later tests see no aim, no
            // skill and zero XP.
            mc.hitResult = null;
            zombie.discard();
            player.setData(RpgData.RPG, RpgState.NEW);
            AdventureProgression.set(player, AdventureData.get(player).withXp(0).respec());
        }
    }

    /** What the Gui's layers draw. */
    private static List<String> drawn(Minecraft mc) {
        // An off-screen 320×240 target that records the text drawn on it.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(320, 240);
        mc.gui.extractRenderState(g, mc.getDeltaTracker());
        return g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
    }
}
