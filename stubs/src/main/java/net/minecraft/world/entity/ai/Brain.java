// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: only what this project calls.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

/** A mob's memories, by kind; only the kinds registered with the brain can be held. */
public class Brain<E> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();

    /** A brain that holds the given kinds of memory, all empty. */
    public Brain(MemoryModuleType<?>... registered) {
        for (MemoryModuleType<?> type : registered) {
            memories.put(type, Optional.empty());
        }
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<?> value = memories.get(type);
        return switch (status) {
            case REGISTERED -> value != null;
            case VALUE_PRESENT -> value != null && value.isPresent();
            case VALUE_ABSENT -> value != null && value.isEmpty();
        };
    }

    /** Sets a memory the brain holds; kinds it was not built with are ignored, as in the game. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (memories.containsKey(type)) {
            // Empty collections are kept; the game erases them.
            memories.put(type, Optional.ofNullable(value));
        }
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        // Unregistered kinds give empty; the game throws.
        return value == null ? Optional.empty() : (Optional<U>) value;
    }

    public <U> boolean isMemoryValue(MemoryModuleType<U> type, U value) {
        return getMemory(type).map(held -> Objects.equals(held, value)).orElse(false);
    }
}
