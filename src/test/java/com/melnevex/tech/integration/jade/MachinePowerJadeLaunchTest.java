/*
 * Starts the game through the launcher, places machines in the overworld and reads the first
 * tooltip line that the Jade plugin's machine-power providers produce for each one. The powerLine
 * helper builds one block accessor over a single tag. The plugin's server-side registration writes
 * machine data into that tag, and its client-side registration then turns the same tag into
 * tooltip lines. The server step must therefore run before the client step. The generator test
 * picks a position whose phase in the generator's cycle matches the next game tick, so one tick is
 * enough to see it running.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.ElectronicsFrameBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IEntityComponentProvider;
import snownee.jade.api.IWailaClientRegistration;

import static org.junit.jupiter.api.Assertions.*;

/** Jade's power line from the launcher's start: a burning generator and the frame it feeds read as running. */
class MachinePowerJadeLaunchTest {

    @Test
    void aBurningGeneratorAndItsPoweredFrameShowRunning() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        BlockPos pos = new BlockPos(52, 80, 110);
        // Steps south until the position's packed long, taken modulo CYCLE, equals the next game
        // time modulo CYCLE, so the single tick run after placing the blocks is the one whose
        // phase matches this position.
        while ((level.getGameTime() + 1) % CoalGeneratorBlockEntity.CYCLE != Math.floorMod(pos.asLong(), CoalGeneratorBlockEntity.CYCLE)) {
            pos = pos.south();
        }
        level.setBlock(pos, ElectricityContent.COAL_GENERATOR.get().defaultBlockState(), 3);
        // The frame sits two blocks east and the copper wire fills the block between them, so the
        // frame can only be fed through that wire.
        BlockPos load = pos.relative(Direction.EAST, 2);
        level.setBlock(load, ElectronicsContent.ELECTRONICS_FRAME.get().defaultBlockState()
                .setValue(AbstractFurnaceBlock.FACING, Direction.EAST), 3);
        level.setBlock(pos.east(), ElectricityContent.COPPER_WIRE.get().defaultBlockState(), 3);
        CoalGeneratorBlockEntity generator = (CoalGeneratorBlockEntity) level.getBlockEntity(pos);
        ElectronicsFrameBlockEntity frame = (ElectronicsFrameBlockEntity) level.getBlockEntity(load);
        // There is one coal and then a single tick, so on that one tick the generator must light
        // the coal and the frame must register the power for both lines to read Running.
        generator.fuel().setItem(0, new ItemStack(Items.COAL));
        launcher.tick(1);
        // The pattern accepts any decimal wattage, so only the wording and the Running state are
        // fixed; the message argument prints the actual line when the assertion fails.
        assertTrue(powerLine(level, pos).matches("Output [0-9.]+ W · Running"), powerLine(level, pos));
        assertTrue(powerLine(level, load).matches("Power [0-9.]+ W · Running"), powerLine(level, load));
    }

    @Test
    void aTerminalWithNoWireShowsTheProvidersWord() {
        // No wire and no fuel here, and the check only rules out a line ending in Idle, leaving
        // the exact word to the provider; the block is removed afterwards.
        ServerLevel level = Launcher.start(false).server().overworld();
        BlockPos pos = new BlockPos(52, 80, 140);
        level.setBlock(pos, ComputerContent.TERMINAL.get().defaultBlockState(), 3);
        assertFalse(powerLine(level, pos).endsWith("Idle"), powerLine(level, pos));
        level.removeBlock(pos, false);
    }

    /** The first line the plugin's machine-power providers show for the block at {@code pos}. */
    private static String powerLine(ServerLevel level, BlockPos pos) {
        // Read once up front, so the anonymous accessor and both registration lambdas all see the
        // same entity and state.
        BlockEntity entity = level.getBlockEntity(pos);
        BlockState state = level.getBlockState(pos);
        // The one tag shared by both steps: the server step fills it and the client providers read
        // it back through getServerData.
        CompoundTag data = new CompoundTag();
        BlockAccessor accessor = new BlockAccessor() {
            @Override public BlockEntity getBlockEntity() { return entity; }
            @Override public Block getBlock() { return state.getBlock(); }
            @Override public BlockState getBlockState() { return state; }
            @Override public Level getLevel() { return level; }
            @Override public BlockPos getPosition() { return pos; }
            @Override public CompoundTag getServerData() { return data; }
            // Returning false makes the tooltip build as it would without the detail view.
            @Override public boolean showDetails() { return false; }
        };
        MelneVexJadePlugin plugin = new MelneVexJadePlugin();
        // Stands in for the server registration: only the provider with the machine-power UID,
        // registered for a type the block entity is an instance of, writes into data. A null block
        // entity matches no type, so nothing is written.
        plugin.register((provider, type) -> {
            if (type.isInstance(entity) && provider.getUid().equals(MachinePowerDataProvider.UID)) provider.appendServerData(data, accessor);
        });
        List<String> lines = new ArrayList<>();
        // Stands in for the client registration: each matching block provider appends lines, and
        // entity providers are ignored.
        plugin.registerClient(new IWailaClientRegistration() {
            @Override public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> type) {
                if (type.isInstance(state.getBlock()) && provider.getUid().equals(MachinePowerDataProvider.UID)) {
                    // The tooltip lambda keeps each appended component as its plain string, and
                    // null is passed for the provider's last argument.
                    provider.appendTooltip((Component line) -> lines.add(line.getString()), accessor, null);
                }
            }
            @Override public void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> type) {}
        });
        // getFirst throws when no provider added a line, which fails the calling test rather than
        // returning an empty string.
        return lines.getFirst();
    }
}
