// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ViewportEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.world.level.material.FogType;

/** Fired on the game bus while a frame's view is set up. */
public abstract class ViewportEvent extends net.neoforged.bus.api.Event {
    private final Camera camera;
    private final float partialTick;

    protected ViewportEvent(Camera camera, float partialTick) {
        this.camera = camera;
        this.partialTick = partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public float getPartialTick() {
        return partialTick;
    }

    /** The fog distances of the frame, which listeners may change. */
    public static class RenderFog extends ViewportEvent {
        private final FogType type;
        private final FogEnvironment environment;
        private final FogData fogData;

        public RenderFog(Camera camera, float partialTick, FogType type, FogEnvironment environment, FogData fogData) {
            super(camera, partialTick);
            this.type = type;
            this.environment = environment;
            this.fogData = fogData;
        }

        public FogType getType() {
            return type;
        }

        public FogEnvironment getEnvironment() {
            return environment;
        }

        public FogData getFogData() {
            return fogData;
        }
    }

    /** The fog colour of the frame, which listeners may change. */
    public static class ComputeFogColor extends ViewportEvent {
        private float red;
        private float green;
        private float blue;

        public ComputeFogColor(Camera camera, float partialTick, float red, float green, float blue) {
            super(camera, partialTick);
            this.red = red;
            this.green = green;
            this.blue = blue;
        }

        public float getRed() {
            return red;
        }

        public float getGreen() {
            return green;
        }

        public float getBlue() {
            return blue;
        }

        public void setRed(float red) {
            this.red = red;
        }

        public void setGreen(float green) {
            this.green = green;
        }

        public void setBlue(float blue) {
            this.blue = blue;
        }
    }
}
