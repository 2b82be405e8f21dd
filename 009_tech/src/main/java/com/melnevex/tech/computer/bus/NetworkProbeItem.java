/*
 * Inspects the clicked block on the server and reports, as chat lines, what it is connected to.
 * `useOn` picks one branch by the block found: a terminal's bus devices, a data cable's network
 * devices, a pipe's sides that face blocks, or, failing those, a device capability (with
 * controller endpoints) or a bare item-handler block. Every branch appends to one shared list of
 * lines built by `heading`, `dim`, `deviceLine` and `endpointLine`. Each id or name in a line gets
 * a `copy` button that puts the value on the clipboard. If the list ends up empty, an overlay
 * message is shown and the use fails.
 */
package com.melnevex.tech.computer.bus;

import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.grid.Grid;
import com.melnevex.tech.logistics.ItemControllerBlockEntity;
import com.melnevex.tech.logistics.ItemPipeBlock;
import com.melnevex.tech.logistics.PipeSide;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

/**
 * Lists what is on a terminal bus, a data cable, an item pipe or an item controller, or what a
 * single device or item endpoint is, as chat lines with copy buttons.
 */
public final class NetworkProbeItem extends Item {
    public NetworkProbeItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Probing runs only on the server and only with a player; any other call reports success
        // without sending anything.
        if (!(context.getLevel() instanceof ServerLevel level) || context.getPlayer() == null) {
            return InteractionResult.SUCCESS;
        }
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);
        List<Component> lines = new ArrayList<>();

        // The terminal is matched by its block entity, before any block-type checks, so a terminal
        // is never treated as cable or pipe.
        if (level.getBlockEntity(pos) instanceof TerminalBlockEntity terminal) {
            lines.add(heading("probe.terminal"));
            List<Device> devices = terminal.bus().devices();
            for (Device d : devices) {
                lines.add(deviceLine(d));
            }
            // The none note is added whenever the bus lists zero or one device, so a single listed
            // device is still followed by the note.
            if (devices.size() <= 1) {
                lines.add(dim("probe.terminal.none"));
            }
        } else if (state.getBlock() instanceof DataCableBlock) {
            lines.add(heading("probe.cable"));
            // `DataNetwork.at` may return null for a cable with no network; the empty list then
            // leads straight to the none note.
            Grid network = DataNetwork.at(level, pos);
            List<Device> devices = network == null ? List.of() : DataNetwork.devices(level, network);
            for (Device d : devices) {
                lines.add(deviceLine(d));
            }
            if (devices.isEmpty()) {
                lines.add(dim("probe.cable.none"));
            }
        } else if (state.getBlock() instanceof ItemPipeBlock) {
            lines.add(heading("probe.pipe"));
            // Every side whose pipe state is `BLOCK` gets one endpoint line, prefixed with that
            // direction's name; all other sides are skipped.
            for (Direction d : Direction.values()) {
                if (state.getValue(ItemPipeBlock.SIDES.get(d)) == PipeSide.BLOCK) {
                    lines.add(endpointLine(level, pos.relative(d), d));
                }
            }
            // Only the heading is in the list at this point when no side faced a block.
            if (lines.size() == 1) {
                lines.add(dim("probe.pipe.none"));
            }
        } else {
            // Fallback for all other blocks: the device capability is queried with a null side.
            Device device = level.getCapability(DeviceCapabilities.DEVICE, pos, null);
            if (device != null) {
                lines.add(deviceLine(device));
            }
            // A controller is also a device, so its own device line comes first, then its heading
            // and one unprefixed line per endpoint.
            if (device instanceof ItemControllerBlockEntity controller) {
                lines.add(heading("probe.controller"));
                for (ItemControllerBlockEntity.Endpoint e : controller.endpoints()) {
                    lines.add(endpointLine(level, e.pos(), null));
                }
                if (controller.endpoints().isEmpty()) {
                    lines.add(dim("probe.controller.none"));
                }
            } else if (device == null
                    && level.getCapability(Capabilities.Item.BLOCK, pos, null) != null) {
                // A block with an item capability but no device shows as a single endpoint; any
                // other block adds nothing and leaves the list empty.
                lines.add(endpointLine(level, pos, null));
            }
        }
        // Only the fallback branch can get here with no lines, because the other three always add
        // a heading.
        if (lines.isEmpty()) {
            player.sendOverlayMessage(Component.translatable("message.melnevex_tech.probe.nothing"));
            return InteractionResult.FAIL;
        }
        // Each line is sent as its own system message, in the order built.
        lines.forEach(player::sendSystemMessage);
        return InteractionResult.SUCCESS_SERVER;
    }

    public static MutableComponent heading(String key) {
        return Component.translatable("message.melnevex_tech." + key).withStyle(ChatFormatting.AQUA);
    }

    private static MutableComponent dim(String key) {
        return Component.translatable("message.melnevex_tech." + key).withStyle(ChatFormatting.GRAY);
    }

    private static Component deviceLine(Device d) {
        return deviceLine(d.info());
    }

    /**
     * Label in white with the device kind on hover, then the id in gray, then copy buttons for the
     * id and for the label.
     */
    public static Component deviceLine(DeviceInfo info) {
        return Component.literal("  " + info.label())
                .withStyle(style -> style.withColor(ChatFormatting.WHITE).withHoverEvent(
                        new HoverEvent.ShowText(Component.literal(info.kind()))))
                .append(Component.literal("  " + info.id()).withStyle(ChatFormatting.GRAY))
                .append(copy(info.id(), "probe.copy_id"))
                .append(copy(info.label(), "probe.copy_name"));
    }

    /**
     * A non-null side adds a "direction: " prefix, e.g. "  north: " for a pipe's north side. The
     * assigned network name is shown in white when it exists; otherwise the block's display name
     * is shown in gray. The copy-name button appears only for an assigned name, so an unnamed
     * chest reads as the chest's name, its id, and only a copy-id button.
     */
    private static Component endpointLine(ServerLevel level, BlockPos at, Direction side) {
        String id = ItemControllerBlockEntity.endpointId(at);
        String name = NetworkNames.get(level, at);
        String block = level.getBlockState(at).getBlock().getName().getString();
        MutableComponent line = Component.literal("  " + (side == null ? "" : side.getName() + ": "))
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(name != null ? name : block)
                        .withStyle(name != null ? ChatFormatting.WHITE : ChatFormatting.GRAY))
                .append(Component.literal("  " + id).withStyle(ChatFormatting.GRAY))
                .append(copy(id, "probe.copy_id"));
        if (name != null) {
            line.append(copy(name, "probe.copy_name"));
        }
        return line;
    }

    /**
     * The leading space separates buttons from the text before them; clicking copies `value`, and
     * hovering shows it through the `copy_hover` key.
     */
    private static Component copy(String value, String key) {
        return Component.literal(" ").append(Component.translatable("message.melnevex_tech." + key)
                .withStyle(style -> style.withColor(ChatFormatting.GREEN)
                        .withClickEvent(new ClickEvent.CopyToClipboard(value))
                        .withHoverEvent(new HoverEvent.ShowText(Component.translatable(
                                "message.melnevex_tech.probe.copy_hover", value)))));
    }
}
