// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: only what this project calls.
package net.minecraft.util;

public interface StringRepresentable {
    /** A codec reading and writing an enum constant by its serialized name. */
    static <E extends Enum<E> & StringRepresentable> com.mojang.serialization.Codec<E> fromEnum(java.util.function.Supplier<E[]> values) {
        E[] all = values.get();
        return com.mojang.serialization.Codec.STRING.comapFlatMap(name -> {
            for (E e : all) {
                if (e.getSerializedName().equals(name)) return com.mojang.serialization.DataResult.success(e);
            }
            return com.mojang.serialization.DataResult.error(() -> "unknown name " + name);
        }, StringRepresentable::getSerializedName);
    }
    String getSerializedName();
}
