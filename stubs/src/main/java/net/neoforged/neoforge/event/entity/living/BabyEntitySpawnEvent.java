// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent: only what this project calls.
package net.neoforged.neoforge.event.entity.living;

public class BabyEntitySpawnEvent extends net.neoforged.bus.api.Event implements net.neoforged.bus.api.ICancellableEvent {
    private final net.minecraft.world.entity.Mob parentA;
    private final net.minecraft.world.entity.Mob parentB;
    /**
     * Final with no setter here, while NeoForge lets listeners replace the child.
     */
    private final net.minecraft.world.entity.AgeableMob child;
    private final net.minecraft.world.entity.player.Player causedByPlayer;

    public BabyEntitySpawnEvent(net.minecraft.world.entity.Mob parentA, net.minecraft.world.entity.Mob parentB, net.minecraft.world.entity.AgeableMob child, net.minecraft.world.entity.player.Player causedByPlayer) {
        this.parentA = parentA;
        this.parentB = parentB;
        this.child = child;
        this.causedByPlayer = causedByPlayer;
    }

    public net.minecraft.world.entity.AgeableMob getChild() { return child; }
    public net.minecraft.world.entity.player.Player getCausedByPlayer() { return causedByPlayer; }
}
