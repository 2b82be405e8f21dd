// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attribute: only what this project calls.
package net.minecraft.world.entity.ai.attributes;

public abstract class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private boolean syncable;
    protected Attribute(String descriptionId, double defaultValue) { this.descriptionId = descriptionId; this.defaultValue = defaultValue; }
    public String getDescriptionId() { return descriptionId; }
    public double getDefaultValue() { return defaultValue; }
    public double sanitizeValue(double value) { return value; }
    public Attribute setSyncable(boolean syncable) { this.syncable = syncable; return this; }
    public boolean isClientSyncable() { return syncable; }
}
