/*
 * Places the tin ore block at a fixed position in the overworld. It then puts a fresh dowsing rod
 * in the player's main hand and uses it on the top of that block through PlayerUse.onTop. The
 * rod's DOWSING_TARGET component must name the tag c:ores/tin and carry the ore block's display
 * name. The finally block empties the hand and removes the block even when an assertion fails.
 */
package com.melnevex.core.material;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melnevex.PlayerUse;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The dowsing rod tuned on a placed ore, from the launcher's start and its shipped ore tags. */
class DowsingRodLaunchTest {

    @Test
    void aRodUsedOnTinOreIsTunedToItAndNamedAfterTheOre() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        BlockPos at = new BlockPos(36, 90, 20);
        // The ore is looked up by its registry name; the launcher's start must already have
        // registered it.
        var ore = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("melnevex_core", "tin_ore"));
        level.setBlockAndUpdate(at, ore.defaultBlockState());
        ItemStack rod = new ItemStack(CoreMaterials.DOWSING_ROD.get());
        try {
            player.setItemInHand(InteractionHand.MAIN_HAND, rod);
            PlayerUse.onTop(player, at);
            // Read from the same stack object that was put in the hand, where the use is expected
            // to write the component.
            DowsingTarget target = rod.get(CoreMaterials.DOWSING_TARGET.get());
            assertEquals("c:ores/tin", target.ores().location().toString());
            // Both names are compared as resolved strings rather than as components.
            assertEquals(ore.getName().getString(), target.name().getString(), "the target is not named after its ore");
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            level.removeBlock(at, false);
        }
    }
}
