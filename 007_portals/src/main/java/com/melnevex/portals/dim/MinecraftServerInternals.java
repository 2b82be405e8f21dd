package com.melnevex.portals.dim;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelStorageSource;

/**
 * Narrow static accessors for vanilla {@link MinecraftServer} fields the dimension kit must reach.
 */
public final class MinecraftServerInternals {

	/**
	 * Static accessors only; never instantiated.
	 */
	private MinecraftServerInternals() {
	}

	/** @return the server's level-storage access, i.e. where this world keeps its on-disk data */
	public static LevelStorageSource.LevelStorageAccess storageSource(MinecraftServer server) {
		// A direct field read, so it needs access to that vanilla field at runtime.
		return server.storageSource;
	}

}
