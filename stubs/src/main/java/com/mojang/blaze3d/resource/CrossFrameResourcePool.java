// Stand-in for Mojang's com.mojang.blaze3d.resource.CrossFrameResourcePool: only what this project calls.
package com.mojang.blaze3d.resource;

public class CrossFrameResourcePool {
}
