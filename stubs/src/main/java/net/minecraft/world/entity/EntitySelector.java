// Stand-in for Minecraft's net.minecraft.world.entity.EntitySelector: only what this project calls.
package net.minecraft.world.entity;

import java.util.function.Predicate;

/** Common entity filters. */
public final class EntitySelector {
    public static final Predicate<Entity> CAN_BE_PICKED = entity -> !entity.isSpectator() && entity.isPickable();
    public static final Predicate<Entity> ENTITY_STILL_ALIVE = entity -> entity.isAlive();

    private EntitySelector() {
    }
}
