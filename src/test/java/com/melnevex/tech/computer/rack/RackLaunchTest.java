/*
 * Places a server rack the way a player would: it is used from the player's hand onto stone, and
 * it faces the player. The rack is fed power at the side opposite its FACING, one tick at a time.
 * The first test fills two bays, boots a kernel in one of them and runs a program on it through a
 * console's menu. The second test checks the facing. The last fits parts into a carried chassis
 * through its parts menu, then racks the chassis and reads the parts back through a program.
 */
package com.melnevex.tech.computer.rack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevex.PlayerUse;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.ComputerInput;
import com.melnevex.tech.computer.ComputerInputPayload;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.kernel.Kernel;
import com.melnevex.tech.computer.parts.ChassisPartsMenu;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.electricity.ElectricSupply;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

/** A server rack the player places, fed at its back, with chassis in its bays and a console beside it. */
class RackLaunchTest {

    /** A rack placed by the player on stone {@code x} blocks east of them and 4 up, facing them. */
    private static ServerRackBlockEntity placed(Launcher launcher, int x) {
        ServerLevel level = launcher.server().overworld();
        // The stone goes x blocks east, 4 up and 3 south of the player; the rack is placed on its
        // top, so its block entity is at stone.above().
        BlockPos stone = BlockPos.containing(launcher.player().getX() + x, launcher.player().getY() + 4, launcher.player().getZ() + 3);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        ServerPlayer player = launcher.player();
        ItemStack rack = new ItemStack(RackContent.SERVER_RACK_ITEM.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, rack);
        PlayerUse.onTop(player, stone);
        // The hand is emptied after placing, so later uses by the player are empty-handed.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        return (ServerRackBlockEntity) level.getBlockEntity(stone.above());
    }

    /** Feeds the rack at its back and ticks, up to {@code ticks} times or until {@code done}. */
    private static void fed(Launcher launcher, ServerRackBlockEntity rack, int ticks, BooleanSupplier done) {
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            // The back is the side opposite FACING, and a fresh supply is offered there before
            // every tick.
            rack.powerTerminal(rack.getBlockState().getValue(ServerRackBlock.FACING).getOpposite())
                    .acceptElectricity(new ElectricSupply(12_000, 2_000, 12_000, false));
            launcher.tick(1);
        }
    }

    @Test
    void aConsoleRunsAProgramOnAPoweredChassisAndABareChassisReportsNoCpu() {
        Launcher launcher = Launcher.start(true);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        ServerRackBlockEntity rack = placed(launcher, 2);
        BlockPos consoleAt = rack.getBlockPos().west();
        level.setBlockAndUpdate(consoleAt, RackContent.CONSOLE.get().defaultBlockState());
        ConsoleBlockEntity console = (ConsoleBlockEntity) level.getBlockEntity(consoleAt);
        rack.setItem(0, new ItemStack(RackContent.VALVE_CHASSIS.get()));
        rack.setItem(2, new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get()));
        // Up to 200 ticks for chassis 0 to reach RUNNING; chassis 2 gets the same feed the whole
        // time.
        fed(launcher, rack, 200, () -> rack.chassis(0).kernel().state() == Kernel.State.RUNNING);
        Kernel valve = rack.chassis(0).kernel(), bare = rack.chassis(2).kernel();
        assertEquals(Kernel.State.RUNNING, valve.state(), String.join("; ", valve.post()));
        // The bare transistor chassis stays in POST, and its last POST line must be "no CPU".
        assertEquals(Kernel.State.POST, bare.state());
        assertEquals("no CPU", bare.post().getLast(), String.join("; ", bare.post()));

        // The console is fed once from the south and ticked once before the player uses it to open
        // a TerminalMenu.
        console.powerTerminal(Direction.SOUTH).acceptElectricity(new ElectricSupply(12_000, 1_000, 12_000, false));
        launcher.tick(1);
        PlayerUse.onTop(player, consoleAt);
        TerminalMenu menu = (TerminalMenu) player.containerMenu;
        valve.vfs().write("/hi.volt", "fs.write(\"/hi.txt\", sys.machine().kind + \" \" + str(sys.machine().clock_hz))");
        // The open goes through the console's menu, and the result is read from chassis 0's vfs,
        // so the console must reach that chassis' kernel.
        ClientPacketDistributor.sendToServer(new ComputerInputPayload(menu.containerId, ComputerInput.open("/hi.volt")));
        fed(launcher, rack, 40, () -> valve.vfs().exists("/hi.txt"));
        player.closeContainer();
        Minecraft.getInstance().setScreen(null);
        // The file holds the machine kind and the clock_hz that chassis 0 reports.
        assertEquals("chassis 500000", valve.vfs().read("/hi.txt"), String.join("; ", valve.log()));
    }

    @Test
    void aRackPlacedByAPlayerLookingEastFacesThem() {
        Launcher launcher = Launcher.start(false);
        float yaw = launcher.player().getYRot();
        // A yaw of -90 looks toward +x (east); the rack must then face WEST, toward the player.
        // The old yaw is restored in finally.
        launcher.player().setYRot(-90.0F);
        try {
            ServerRackBlockEntity rack = placed(launcher, 6);
            assertEquals(Direction.WEST, rack.getBlockState().getValue(ServerRackBlock.FACING));
            // Both the rack's block and the block above it are cleared.
            launcher.server().overworld().removeBlock(rack.getBlockPos().above(), false);
            launcher.server().overworld().removeBlock(rack.getBlockPos(), false);
        } finally {
            launcher.player().setYRot(yaw);
        }
    }

    /** Parts shift-clicked in on the carried chassis' parts screen make the machine a program on it reads. */
    @Test
    void partsFittedOnTheChassisScreenAreTheClockMemoryAndCardAProgramReads() {
        Launcher launcher = Launcher.start(false);
        ServerLevel level = launcher.server().overworld();
        ServerPlayer player = launcher.player();
        ItemStack chassis = new ItemStack(PartsContent.TRANSISTOR_CHASSIS.get());
        player.setItemInHand(InteractionHand.MAIN_HAND, chassis);
        // Using the carried chassis opens its ChassisPartsMenu.
        player.gameMode.useItem(player, level, chassis, InteractionHand.MAIN_HAND);
        ChassisPartsMenu menu = (ChassisPartsMenu) player.containerMenu;
        for (Item part : List.of(PartsContent.CORE_MEMORY_128K.get(), PartsContent.CHIPSET_CPU.get(), PartsContent.MEMORY_MODULE_256K.get(),
                ComputerContent.FLOPPY_DISK.get(), PartsContent.NETWORK_CARD.get())) {
            player.getInventory().setItem(9, new ItemStack(part));
            // Each part is put in inventory slot 9 and quick-moved from menu slot 5, so the menu
            // itself picks the part slot that takes it.
            menu.quickMoveStack(player, 5);
            // Memory shift-clicked in must skip part slot 0, the CPU slot, and land in slot 1.
            if (part == PartsContent.CORE_MEMORY_128K.get()) assertTrue(menu.part(0).isEmpty() && !menu.part(1).isEmpty(), "the CPU slot took memory");
        }
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        player.closeContainer();

        ServerRackBlockEntity rack = placed(launcher, -2);
        // The same ItemStack, with the parts fitted through the menu, goes into bay 0.
        rack.setItem(0, chassis);
        fed(launcher, rack, 200, () -> rack.chassis(0).kernel().state() == Kernel.State.RUNNING);
        Kernel kernel = rack.chassis(0).kernel();
        kernel.vfs().write("/m.volt", "let m = sys.machine()\nfs.write(\"/m.txt\", str(m.clock_hz) + \" \" + str(m.ram) + \" \" + str(m.cards))");
        kernel.launch("/m.volt", List.of());
        fed(launcher, rack, 40, () -> kernel.vfs().exists("/m.txt"));
        // ram 393216 is 131072 plus 262144, the 128K and 256K memory parts added together;
        // clock_hz is 4000000 and cards is 1.
        assertEquals("4000000 393216 1", kernel.vfs().read("/m.txt"), String.join("; ", kernel.post()) + "; " + String.join("; ", kernel.log()));
    }
}
