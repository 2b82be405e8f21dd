// Stand-in for Minecraft's net.minecraft.world.entity.monster.Monster: only what this project calls.
package net.minecraft.world.entity.monster;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements Enemy {
    /**
     * There is no peaceful-difficulty check or general mob spawn check here, unlike Minecraft.
     */
    public static boolean checkMonsterSpawnRules(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.Mob> type, net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.entity.EntitySpawnReason reason, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) { return net.minecraft.world.entity.EntitySpawnReason.ignoresLightRequirements(reason) || isDarkEnoughToSpawn(level, pos, random); }
    /**
     * This is simpler than Minecraft, which also weighs sky light.
     */
    public static boolean isDarkEnoughToSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.core.BlockPos pos, net.minecraft.util.RandomSource random) { return level.getRawBrightness(pos, 0) <= random.nextInt(8); }
    protected Monster() { }
    protected Monster(net.minecraft.world.entity.EntityType<? extends Monster> type, net.minecraft.world.level.Level level) { super(type, level); }
}
