/*
 * Walks an Emberkin pact through signing, a late wage and release. A 9 by 9 stone floor is laid
 * under a binding circle, and chalk is ringed at radius 1 so the circle reads as tier 1. The
 * inventory and the pact book are emptied so that earlier state cannot count. Signing is tried
 * without a Writ, then with two Writs and eight coal. The counts afterwards show that one Writ and
 * the seal's first cost were taken.
 */
package com.melnevex.magic.school.xenomancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A pact is signed at a chalked circle for a Writ and the first wage, and released without breach. */
class PactSigningLaunchTest {

    @Test
    void aPactIsSignedForAWritAndItsWageAndReleased() {
        ServerPlayer player = Launcher.start(false).player();
        ServerLevel level = (ServerLevel) player.level();
        BlockPos circle = new BlockPos(-300, 64, -300);
        // The floor is one block below the circle and spans 4 blocks to each side of it.
        for (BlockPos p : BlockPos.betweenClosed(circle.offset(-4, -1, -4), circle.offset(4, -1, 4))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), 3);
        }
        level.setBlock(circle, XenoContent.BINDING_CIRCLE.get().defaultBlockState(), 3);
        for (BlockPos p : BindingCircleBlock.ring(circle, 1)) level.setBlock(p, XenoContent.CHALK_LINE.get().defaultBlockState(), 3);
        assertEquals(1, BindingCircleBlock.tier(level, circle));
        player.getInventory().clearContent();
        Pacts.book(player).pacts().clear();

        // With no Writ in the inventory, signing returns no being, and its message text contains
        // no_writ.
        Pacts.Signed none = Pacts.sign(player, level, circle, Seals.EMBERKIN);
        assertNull(none.being(), "a pact was signed without a Writ");
        assertTrue(none.message().getString().contains("no_writ"), none.message().getString());

        player.getInventory().add(new ItemStack(XenoContent.WRIT.get(), 2));
        player.getInventory().add(new ItemStack(Items.COAL, 8));
        Pacts.Signed signed = Pacts.sign(player, level, circle, Seals.EMBERKIN);
        assertNotNull(signed.being(), signed.message().getString());
        assertFalse(signed.unbound());
        assertEquals(1, Pacts.book(player).pacts().size());
        // Of the two Writs added, signing must take exactly one.
        assertEquals(1, Pacts.count(player.getInventory(), s -> s.is(XenoContent.WRIT.get())));
        // The coal left is eight minus the seal's first count; a first cost of 3 would leave 5.
        assertEquals(8 - Seals.EMBERKIN.first().count(), Pacts.count(player.getInventory(), s -> s.is(Items.COAL)));

        // A wage that falls due unpaid is taken once the caster can pay, within the grace.
        PactBook.Pact pact = Pacts.book(player).pacts().getFirst();
        // With the inventory empty, a full wage period of ticks makes the wage fall due unpaid.
        // One coal and 20 more ticks must then clear it.
        player.getInventory().clearContent();
        Pacts.tick(player, Seals.EMBERKIN.wageEvery());
        assertTrue(pact.due(), "an unpaid wage is not due");
        player.getInventory().add(new ItemStack(Items.COAL, 1));
        Pacts.tick(player, 20);
        assertFalse(pact.due(), "a wage the caster could pay within the grace was not taken");

        // Release returns true once, empties the book and adds no breach; a second release of the
        // same being returns false.
        assertTrue(Pacts.release(player, signed.being()));
        assertTrue(Pacts.book(player).pacts().isEmpty());
        assertEquals(0, Pacts.book(player).breaches(), "a release counted as a breach");
        assertFalse(Pacts.release(player, signed.being()), "a being was released twice");
        player.getInventory().clearContent();
    }
}
