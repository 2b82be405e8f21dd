// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityAnchorArgument: only what this project calls.
package net.minecraft.commands.arguments;

/** Where on an entity a look or position is anchored. */
public class EntityAnchorArgument {
    public enum Anchor {
        FEET("feet"),
        EYES("eyes");

        private final String name;

        Anchor(String name) {
            this.name = name;
        }
    }
}
