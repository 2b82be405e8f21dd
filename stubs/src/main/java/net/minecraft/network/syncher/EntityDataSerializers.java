// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializers: only what this project calls.
package net.minecraft.network.syncher;

/**
 * These defaults exist only in this stub; Minecraft's serializers carry no default value.
 */
public class EntityDataSerializers {
    public static final EntityDataSerializer<net.minecraft.core.BlockPos> BLOCK_POS = EntityDataSerializer.of(net.minecraft.core.BlockPos.ZERO);
    public static final EntityDataSerializer<org.joml.Vector3fc> VECTOR3 = EntityDataSerializer.of(new org.joml.Vector3f());
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.of((byte) 0);
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.of(0);
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.of(0.0F);
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.of(false);
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.of("");
}
