// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldCreationUiState: only what this project calls.
package net.minecraft.client.gui.screens.worldselection;

/** What the create-world screen has chosen so far. */
public class WorldCreationUiState {
    /** A world type the list offers: its preset (null for a custom one). */
    public record WorldTypeEntry(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.presets.WorldPreset> preset) {
        public net.minecraft.network.chat.Component describePreset() {
            return preset == null ? net.minecraft.network.chat.Component.translatable("generator.custom")
                    : net.minecraft.network.chat.Component.literal(preset.unwrapKey().map(k -> k.location().toString()).orElse("?"));
        }
    }
    /**
     * Starts empty and nothing here fills it; Minecraft fills it from the world preset registry.
     */
    private final java.util.List<WorldTypeEntry> normalPresets = new java.util.ArrayList<>();
    private WorldTypeEntry worldType = new WorldTypeEntry(null);
    private String seed = "";
    /**
     * Fixed seed 0 and null dimensions, where Minecraft starts from the context it is given.
     */
    private WorldCreationContext settings = new WorldCreationContext(new net.minecraft.world.level.levelgen.WorldOptions(0L), new net.minecraft.world.level.levelgen.WorldDimensions(null));
    private final net.minecraft.core.RegistryAccess.Frozen registries = new net.minecraft.core.RegistryAccess.Frozen();

    public WorldTypeEntry getWorldType() { return worldType; }
    public void setWorldType(WorldTypeEntry type) { this.worldType = type; }
    public java.util.List<WorldTypeEntry> getNormalPresetList() { return normalPresets; }
    public String getSeed() { return seed; }
    public void setSeed(String seed) { this.seed = seed; }
    public WorldCreationContext getSettings() { return settings; }
    public void updateDimensions(WorldCreationContext.DimensionsUpdater updater) {
        settings = new WorldCreationContext(settings.options(), updater.apply(registries, settings.selectedDimensions()));
    }
}
