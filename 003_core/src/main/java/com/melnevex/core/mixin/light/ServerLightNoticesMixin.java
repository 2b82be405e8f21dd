/*
 * Gives the server chunk cache a LightNotices hook so light changes computed elsewhere reach
 * clients. Each reported section is mapped to its visible chunk holder on the server thread, and
 * the holder is told which light layer and section height changed. Holders that accept the change
 * are added to the set the cache broadcasts from.
 */
package com.melnevex.core.mixin.light;

import com.melnevex.core.light.LightNotices;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.core.SectionPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ServerChunkCache.class)
abstract class ServerLightNoticesMixin implements LightNotices {
    @Shadow
    @Final
    public ServerLevel level;

    @Shadow
    @Final
    private Set<ChunkHolder> chunkHoldersToBroadcast;

    @Shadow
    private @Nullable ChunkHolder getVisibleChunkIfPresent(long key) {
        throw new AssertionError();
    }

    @Override
    public void melnevex$lightChanged(LightLayer layer, long[] sections, int count) {
        // Only the first count entries are copied, so the caller may reuse its array after this
        // returns and the queued task works on a fixed snapshot.
        long[] batch = Arrays.copyOf(sections, count);

        // Chunk holders are only touched on the server thread.
        MinecraftServer server = this.level.getServer();
        server.schedule(new TickTask(server.getTickCount(), () -> {
            for (long section : batch) {
                // The packed section key is unpacked to x and z to find its chunk column's holder,
                // and chunks with no visible holder are skipped.
                ChunkHolder holder = this.getVisibleChunkIfPresent(ChunkPos.pack(SectionPos.x(section), SectionPos.z(section)));
                if (holder != null && holder.sectionLightChanged(layer, SectionPos.y(section))) {
                    this.chunkHoldersToBroadcast.add(holder);
                }
            }
        }));
    }
}
