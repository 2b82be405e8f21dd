// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType: only what this project calls.
package net.minecraft.world.entity.ai.memory;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

/** A kind of memory a brain may hold, with the type of value it remembers. */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<UUID> LIKED_PLAYER = new MemoryModuleType<>("liked_player");

    private final String name;

    private MemoryModuleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Bare name here; Minecraft's gives the namespaced registry key.
        return name;
    }
}
