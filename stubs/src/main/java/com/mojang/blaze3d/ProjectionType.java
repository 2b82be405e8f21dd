// Stand-in for Minecraft's com.mojang.blaze3d.ProjectionType: only what this project calls.
package com.mojang.blaze3d;

public class ProjectionType {
    public static final ProjectionType PERSPECTIVE = new ProjectionType();
}
