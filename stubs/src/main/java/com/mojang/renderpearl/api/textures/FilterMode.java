// Stand-in for Minecraft's com.mojang.renderpearl.api.textures.FilterMode: only what this project calls.
package com.mojang.renderpearl.api.textures;

public class FilterMode {
    public static final FilterMode LINEAR = new FilterMode();
}
