// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueInput: only what this project calls.
package net.minecraft.world.level.storage;

public class TagValueInput extends ValueInput {
    public TagValueInput(java.util.Map<String, Object> values) { super(values); }
    /**
     * Reporter and registries are ignored here; Minecraft reads through the registries and reports
     * problems to the reporter.
     */
    public static ValueInput create(net.minecraft.util.ProblemReporter reporter, net.minecraft.core.HolderLookup.Provider registries, net.minecraft.nbt.CompoundTag tag) { java.util.Map<String, Object> values = new java.util.LinkedHashMap<>(); for (String key : tag.keySet()) values.put(key, tag.get(key)); return new TagValueInput(values); }
}
