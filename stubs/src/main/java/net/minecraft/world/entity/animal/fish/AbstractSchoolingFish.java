// Stand-in for Minecraft's net.minecraft.world.entity.animal.fish.AbstractSchoolingFish: only what this project calls.
package net.minecraft.world.entity.animal.fish;

public abstract class AbstractSchoolingFish extends net.minecraft.world.entity.PathfinderMob {
    private AbstractSchoolingFish leader;

    public boolean isFollower() {
        return leader != null && leader.isAlive();
    }

    public AbstractSchoolingFish startFollowing(AbstractSchoolingFish leader) {
        // The leader's school size is not raised here, as Minecraft's does.
        this.leader = leader;
        return leader;
    }
}
