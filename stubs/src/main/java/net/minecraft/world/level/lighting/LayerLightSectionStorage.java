// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightSectionStorage: only what this project calls.
package net.minecraft.world.level.lighting;

public class LayerLightSectionStorage {
    /** What a light section holds, as the debug screen shows it. */
    public enum SectionType {
        EMPTY("2"),
        LIGHT_ONLY("1"),
        LIGHT_AND_DATA("0");

        private final String display;

        SectionType(String display) {
            this.display = display;
        }

        public String display() {
            return display;
        }
    }
}
