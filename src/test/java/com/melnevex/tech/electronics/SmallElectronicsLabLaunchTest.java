/*
 * Starts a server through the launcher, opens the small electronics lab's screen as a player and
 * picks the logic board blueprint with a menu button. It then loads a blank board, etchant and
 * parts, shows that one tick without power gives NO_POWER, and feeds a supply for ETCH_TICKS ticks
 * until the logic board appears in the output slot.
 */
package com.melnevex.tech.electronics;

import com.melnevex.PlayerUse;
import com.melnevex.tech.electricity.ElectricSupply;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The small electronics lab from the launcher's start: a blueprint chosen on its screen is etched on power. */
class SmallElectronicsLabLaunchTest {

    @Test
    void poweredLabEtchesTheChosenBlueprint() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos pos = new BlockPos(72, 70, 72);
        level.setBlock(pos, ElectronicsContent.SMALL_ELECTRONICS_LAB.get().defaultBlockState(), 3);
        SmallElectronicsLabBlockEntity lab = (SmallElectronicsLabBlockEntity) level.getBlockEntity(pos);
        // The button id is the blueprint's index in Blueprint.all().
        int logicBoard = Blueprint.all().indexOf(Blueprint.byId("logic_board"));
        // Using the lab from the top opens its menu, which becomes the player's containerMenu.
        PlayerUse.onTop(player, pos);
        // clickMenuButton returns true when the index names a blueprint.
        assertTrue(((SmallElectronicsLabMenu) player.containerMenu).clickMenuButton(player, logicBoard));
        player.closeContainer();
        lab.setItem(SmallElectronicsLabBlockEntity.BLANK, new ItemStack(ElectronicsContent.BLANK_CIRCUIT_BOARD.get()));
        lab.setItem(SmallElectronicsLabBlockEntity.ETCHANT, new ItemStack(ElectronicsContent.ETCHANT.get()));
        lab.setItem(SmallElectronicsLabBlockEntity.PARTS, new ItemStack(ElectronicsContent.TRANSISTOR.get(), 2));
        lab.setItem(SmallElectronicsLabBlockEntity.PARTS + 1, new ItemStack(ElectronicsContent.RESISTOR.get(), 2));
        // Nothing has supplied the lab yet, so its status after this tick is NO_POWER.
        launcher.tick(1);
        assertEquals(SmallElectronicsLabBlockEntity.Status.NO_POWER, lab.status());
        for (int i = 0; i < Blueprint.ETCH_TICKS; i++) {
            // A fresh supply is given before every one of the ETCH_TICKS ticks.
            lab.acceptElectricity(new ElectricSupply(24_000, 1_500, 36_000, false));
            launcher.tick(1);
        }
        assertTrue(lab.getItem(SmallElectronicsLabBlockEntity.OUTPUT).is(ElectronicsContent.LOGIC_BOARD.get()));
        assertTrue(lab.getItem(SmallElectronicsLabBlockEntity.BLANK).isEmpty());
        // Both transistors in the first parts slot are used up; the resistor slot is not checked.
        assertTrue(lab.getItem(SmallElectronicsLabBlockEntity.PARTS).isEmpty(), "the parts were used");
    }
}
