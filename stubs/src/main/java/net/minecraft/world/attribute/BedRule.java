// Stand-in for Minecraft's net.minecraft.world.attribute.BedRule: only what this project calls.
package net.minecraft.world.attribute;

/** How a bed behaves: when it can be slept in, when it sets the spawn, and whether it breaks. */
public record BedRule(Rule canSleep, Rule canSetSpawn, boolean destroyOnUse, boolean destroyOnLeave,
                      java.util.Optional<net.minecraft.network.chat.Component> errorMessage) {
    /** When a rule holds. */
    public enum Rule { ALWAYS, WHEN_DARK, NEVER }

    /** Whether a bed under this rule can be slept in now, in {@code level}. */
    public boolean canSleep(net.minecraft.world.level.Level level) {
        return switch (canSleep) {
            case ALWAYS -> true;
            case NEVER -> false;
            case WHEN_DARK -> level.getSkyDarken() >= 4;
        };
    }

    /** An ordinary bed: sleep when dark, set spawn at any hour. */
    public static final BedRule DEFAULT = new BedRule(Rule.WHEN_DARK, Rule.ALWAYS, false, false, java.util.Optional.empty());
}
