// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerLevelAccess: only what this project calls.
package net.minecraft.world.inventory;

public class ContainerLevelAccess {
    /** No world: evaluate gives the default, execute does nothing. */
    public static final ContainerLevelAccess NULL = new ContainerLevelAccess(null, null);
    private final net.minecraft.world.level.Level level;
    private final net.minecraft.core.BlockPos pos;
    private ContainerLevelAccess(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { this.level = level; this.pos = pos; }
    public static ContainerLevelAccess create(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) { return new ContainerLevelAccess(level, pos); }
    public <T> java.util.Optional<T> evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function) { return level == null ? java.util.Optional.empty() : java.util.Optional.ofNullable(function.apply(level, pos)); }
    public <T> T evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function, T fallback) { return evaluate(function).orElse(fallback); }
    public void execute(java.util.function.BiConsumer<net.minecraft.world.level.Level, net.minecraft.core.BlockPos> action) { if (level != null) action.accept(level, pos); }
}
