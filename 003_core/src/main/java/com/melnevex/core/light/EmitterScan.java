package com.melnevex.core.light;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.LightChunk;
import net.minecraft.world.level.chunk.Palette;

/**
 * Finds the blocks of a chunk that may emit light.
 *
 * <p>Sections are read straight from their palettes ({@link PaletteAccess}): a section whose
 * palette holds no emitting state is skipped whole, and a one-state section of an emitter reports
 * every cell without reading the storage. Without palette access the chunk's own
 * {@code findBlockLightSources} is asked.</p>
 */
final class EmitterScan {
    /** Emitter cells reported from sections holding a single state. */
    static final LongAdder UNIFORM_CELLS = new LongAdder();
    /** Emitter cells reported from sections holding several states. */
    static final LongAdder MIXED_CELLS = new LongAdder();

    private EmitterScan() {
    }

    /** Whether a state may emit light, by its cached props. */
    static boolean mayEmit(BlockState state) {
        int props = LightStateProps.of(state);
        // States whose emission depends on position are kept even when their static emission is
        // zero.
        return LightStateProps.staticEmission(props) > 0
            || (props & (LightStateProps.POSITIONAL | LightStateProps.MAY_EMIT)) != 0;
    }

    /** Reports every block of the chunk that may emit light, at its world position. */
    static void find(LightChunk chunk, BiConsumer<BlockPos, BlockState> output) {
        // This falls back when the chunk exposes no sections or palette access cannot be had.
        if (!(chunk instanceof ChunkAccess access) || !PaletteAccess.available()) {
            chunk.findBlockLightSources(output);
            return;
        }
        int baseX = access.getPos().x() << 4;
        int baseZ = access.getPos().z() << 4;
        LevelChunkSection[] sections = access.getSections();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int index = 0; index < sections.length; index++) {
            LevelChunkSection section = sections[index];
            // maybeHas tests only the palette, which may hold states no longer in the storage, so
            // mixed sections are still tested cell by cell.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(EmitterScan::mayEmit)) continue;
            int baseY = access.getSectionYFromSectionIndex(index) << 4;
            Object data = PaletteAccess.data(section.getStates());
            // A section whose data cannot be read is skipped, so none of its emitters are
            // reported.
            if (data == null) continue;
            Palette<?> palette = PaletteAccess.palette(data);
            if (palette.getSize() == 1) {
                // One state fills the section: every cell is an emitter.
                BlockState state = (BlockState) palette.valueFor(0);
                for (int cell = 0; cell < 4096; cell++) {
                    // Cells run x fastest, then z, then y. Example: cell 0x123 is x 3, z 2, y 1.
                    // The position is one reused object, so consumers must copy it to keep it.
                    output.accept(pos.set(baseX + (cell & 15), baseY + (cell >> 8), baseZ + (cell >> 4 & 15)), state);
                }
                UNIFORM_CELLS.add(4096);
                continue;
            }
            BitStorage storage = PaletteAccess.storage(data);
            int found = 0;
            for (int cell = 0; cell < 4096; cell++) {
                BlockState state = (BlockState) palette.valueFor(storage.get(cell));
                if (mayEmit(state)) {
                    output.accept(pos.set(baseX + (cell & 15), baseY + (cell >> 8), baseZ + (cell >> 4 & 15)), state);
                    found++;
                }
            }
            // Only the matching cells are counted.
            MIXED_CELLS.add(found);
        }
    }
}
