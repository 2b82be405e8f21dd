// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlotGroup: only what this project calls.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup implements net.minecraft.util.StringRepresentable {
    ANY("any"), MAINHAND("mainhand"), OFFHAND("offhand"), HAND("hand"), FEET("feet"), LEGS("legs"),
    CHEST("chest"), HEAD("head"), ARMOR("armor"), BODY("body");

    private final String name;

    EquipmentSlotGroup(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    /** Whether the group holds the slot. */
    public boolean test(EquipmentSlot slot) {
        return this == ANY || this == bySlot(slot) || (this == ARMOR && slot != EquipmentSlot.MAINHAND) || (this == HAND && slot == EquipmentSlot.MAINHAND);
    }

    /** The group holding just this slot. */
    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        return switch (slot.name()) {
            case "MAINHAND" -> MAINHAND;
            case "OFFHAND" -> OFFHAND;
            case "FEET" -> FEET;
            case "LEGS" -> LEGS;
            case "CHEST" -> CHEST;
            case "HEAD" -> HEAD;
            case "BODY" -> BODY;
            default -> ANY;
        };
    }
}
