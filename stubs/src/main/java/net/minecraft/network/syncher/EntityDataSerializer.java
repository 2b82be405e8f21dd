// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer: only what this project calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
    /**
     * Vanilla serializers have no default value; this stub adds one for getNonDefaultValues to
     * compare against.
     */
    T defaultValue();
    static <T> EntityDataSerializer<T> of(T defaultValue) { return () -> defaultValue; }
}
