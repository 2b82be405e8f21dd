/*
 * Drives core features through a started launcher: the info command and mod version, item
 * registration and creative tabs, tapping a rubber log in a live level, the machine face and port
 * mode lookups, and a guide topic drawn on the documentation screen. The launcher sits in an
 * instance field, so every new test instance calls start before its test body runs. The guide test
 * swaps in its own Language and screen and puts both back in finally, so the tests after it see
 * the originals.
 */
package com.melnevex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.help.DocumentationScreen;
import com.melnevex.core.machine.MachineFace;
import com.melnevex.core.machine.PortMode;
import com.melnevex.core.nature.CoreNature;
import com.melnevex.core.nature.RubberLogBlock;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.registries.DeferredItem;
import org.junit.jupiter.api.Test;

/** The jobs of part 004_core, through the launcher's start. */
class CoreFoundationTest {
    private final Launcher launcher = Launcher.start(false);

    @Test
    void infoCommandReportsTheVersionFromTheModsFile() {
        // The version is read from the loaded mod's info, so this checks that the mods file
        // declares 1.0.0.
        String version = launcher.mod(MelneVexCore.MOD_ID).getModInfo().getVersion().toString();
        assertEquals("1.0.0", version);
        assertEquals("Hard Hoof: Core 1.0.0 | foundation online", launcher.run("/melnevex info"));
        // The bare command must give the same line as info.
        assertEquals("Hard Hoof: Core 1.0.0 | foundation online", launcher.run("/melnevex"));
    }

    @Test
    void coreItemsResolveAndFillTheirTabs() {
        assertEquals(CoreItems.IRON_GEAR.get(), BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("melnevex_core", "iron_gear")));
        CreativeModeTab ingredients = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(CreativeModeTabs.INGREDIENTS);
        CreativeModeTab melnevex = CoreCreativeTabs.MELNEVEX.get();
        // Each of the three basic items must appear in both the vanilla Ingredients tab and the
        // core's own tab.
        for (DeferredItem<Item> item : List.of(CoreItems.IRON_PLATE, CoreItems.COPPER_WIRE, CoreItems.IRON_GEAR)) {
            assertTrue(ingredients.contains(item.toStack()), item.getId() + " in Ingredients");
            assertTrue(melnevex.contains(item.toStack()), item.getId() + " in the melnevex tab");
        }
        assertTrue(melnevex.contains(CoreNature.RUBBER_LOG_ITEM.toStack()));
        // Unlike the three items above, rubber must stay out of Ingredients.
        assertFalse(ingredients.contains(CoreNature.RUBBER.toStack()));
        // The core tab's icon must be the iron gear.
        assertTrue(melnevex.getIconItem().is(CoreItems.IRON_GEAR.get()));
    }

    @Test
    void tappingARubberLogDropsLatexOnceUntilItRecovers() {
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(40, 70, 40);
        RubberLogBlock log = CoreNature.RUBBER_LOG.get();
        // Flag 3 updates the neighbours and sends the change to clients.
        level.setBlock(pos, log.defaultBlockState(), 3);
        // The hit aims at the block's centre on its north face, as a right click there would.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false);

        ServerPlayer player = launcher.player();
        // The player uses whatever is already in the main hand, and the tap must succeed with it.
        assertEquals(InteractionResult.SUCCESS, player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit));
        BlockState tapped = level.getBlockState(pos);
        assertTrue(tapped.getValue(RubberLogBlock.TAPPED));
        assertEquals(1, latexAt(level, pos));
        // Tapping has to schedule a block tick at the log, and the test later relies on that tick
        // to clear TAPPED.
        assertTrue(level.hasScheduledTick(pos, log));

        // A tapped log gives nothing more until its recovery tick has run.
        player.gameMode.useItemOn(player, level, player.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
        assertEquals(1, latexAt(level, pos));
        // 1200 ticks must be enough for the scheduled recovery tick to run and clear the flag.
        launcher.tick(1200);
        assertFalse(level.getBlockState(pos).getValue(RubberLogBlock.TAPPED));
    }

    private static long latexAt(ServerLevel level, BlockPos pos) {
        // Counts latex item entities lying at the log's own block position, one per entity
        // whatever the stack size.
        return level.getAllEntities().stream()
            .filter(e -> e instanceof ItemEntity item && item.getItem().is(CoreNature.RAW_LATEX.get()) && e.blockPosition().equals(pos))
            .count();
    }

    @Test
    void machineFacesTurnWithTheMachine() {
        for (Direction front : List.of(Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST)) {
            for (MachineFace face : MachineFace.values()) {
                // For every face and each horizontal front, turning to the world direction and
                // back must give the same face.
                assertEquals(face, MachineFace.fromWorld(face.worldDirection(front), front));
            }
        }
        // With the front facing north, LEFT is east.
        assertEquals(Direction.EAST, MachineFace.LEFT.worldDirection(Direction.NORTH));
        // A vertical front is rejected.
        assertThrows(IllegalArgumentException.class, () -> MachineFace.fromWorld(Direction.NORTH, Direction.UP));
    }

    @Test
    void portModeIdsFallBackToOff() {
        // Ids are ordinals, and both -1 and one past the last fall back to OFF.
        assertEquals(PortMode.BOTH, PortMode.fromId(PortMode.BOTH.ordinal()));
        assertEquals(PortMode.OFF, PortMode.fromId(-1));
        assertEquals(PortMode.OFF, PortMode.fromId(PortMode.values().length));
        assertTrue(PortMode.INPUT.allowsInput && !PortMode.INPUT.allowsOutput);
    }

    @Test
    void aRegisteredTopicReachesTheGuideScreen() {
        // Calls start with true, the only call here that does so, before the client screen is
        // used.
        Launcher.start(true);
        Language base = Language.getInstance();
        // Gives the topic's title, the first page's title and the first page's body for the id
        // latex.
        Map<String, String> guide = Map.of(
            "guide.melnevex_core.latex", "Rubber",
            "guide.melnevex_core.latex.1", "Tapping",
            "guide.melnevex_core.latex.1.body", "Tap a rubber log for raw latex.");
        Language.inject(new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                // Guide keys win, and any other key goes to the saved language and then to the
                // caller's fallback.
                return guide.getOrDefault(key, base.getOrDefault(key, fallback));
            }

            @Override
            public boolean has(String key) {
                return guide.containsKey(key) || base.has(key);
            }
        });
        try {
            // The screen picks a topic by id alone (tech has a "rubber" topic), so this one is unique.
            Documentation.register("melnevex_core", "latex");
            Minecraft mc = Minecraft.getInstance();
            // No parent screen is given, and the screen opens on the latex topic.
            mc.gui.setScreen(new DocumentationScreen(null, "latex"));
            // The extractor is sized to the open screen and records the text drawn on it.
            GuiGraphicsExtractor g = new GuiGraphicsExtractor(mc.gui.screen().width, mc.gui.screen().height);
            // The mouse is at 0, 0 with a zero partial tick, since only the drawn texts are
            // checked.
            mc.gui.screen().extractRenderState(g, 0, 0, 0f);
            List<String> drawn = g.texts().stream().map(GuiGraphicsExtractor.DrawnText::text).toList();
            assertTrue(drawn.contains("Rubber"), "topic tab in " + drawn);
            assertTrue(drawn.contains("Tap a rubber log for raw latex."), "page body in " + drawn);
        } finally {
            // Restores the saved language and closes the screen even when an assertion fails.
            Language.inject(base);
            Minecraft.getInstance().gui.setScreen(null);
        }
    }
}
