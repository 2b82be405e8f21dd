// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.SkeletonHorse: only what this project calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The skeleton horse; a trap horse waits for a player to come close. */
public class SkeletonHorse extends AgeableMob {
    private boolean trap;

    public SkeletonHorse(EntityType<? extends SkeletonHorse> type, Level level) {
        super(type, level);
    }

    public void setTrap(boolean trap) {
        // Only stored; Minecraft's also adds the trap goal.
        this.trap = trap;
    }

    @Override
    public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob partner) {
        return null;
    }
}
