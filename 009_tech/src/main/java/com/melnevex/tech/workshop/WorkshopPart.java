package com.melnevex.tech.workshop;

import net.minecraft.util.StringRepresentable;

/**
 * The three cells of a workshop; the lowercase names are the PART property's block-state values.
 */
public enum WorkshopPart implements StringRepresentable {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    private final String name;

    WorkshopPart(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }
}
