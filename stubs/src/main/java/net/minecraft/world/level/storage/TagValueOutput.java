// Stand-in for Minecraft's net.minecraft.world.level.storage.TagValueOutput: only what this project calls.
package net.minecraft.world.level.storage;

public class TagValueOutput extends ValueOutput {
    /**
     * Reporter and registries are ignored here; Minecraft uses them to encode stored values.
     */
    public static TagValueOutput createWithContext(net.minecraft.util.ProblemReporter reporter, net.minecraft.core.HolderLookup.Provider registries) { return new TagValueOutput(); }
    public net.minecraft.nbt.CompoundTag buildResult() { net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag(); values.forEach((k, v) -> { if (v instanceof Integer i) tag.putInt(k, i); else if (v instanceof Long l) tag.putLong(k, l); else if (v instanceof Float f) tag.putFloat(k, f); else if (v instanceof Double d) tag.putDouble(k, d); else if (v instanceof Boolean b) tag.putBoolean(k, b); else if (v instanceof String s) tag.putString(k, s); else tag.putValue(k, v); }); return tag; }
}
