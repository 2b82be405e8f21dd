// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelResource: only what this project calls.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;
    public LevelResource(String id) { this.id = id; }
    public String id() { return id; }
}
