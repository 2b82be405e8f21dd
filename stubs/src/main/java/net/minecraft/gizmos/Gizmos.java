// Stand-in for Minecraft's net.minecraft.gizmos.Gizmos: only what this project calls.
package net.minecraft.gizmos;

/** Debug shapes drawn over the world for a while; the stand-in draws nothing and keeps what was asked. */
public class Gizmos {
    /** One drawn shape, whose drawing can still be adjusted. */
    public static final class Properties {
        private final net.minecraft.world.phys.AABB box;
        private final GizmoStyle style;
        private boolean onTop;

        Properties(net.minecraft.world.phys.AABB box, GizmoStyle style) {
            this.box = box;
            this.style = style;
        }

        public Properties setAlwaysOnTop() {
            this.onTop = true;
            return this;
        }

        public net.minecraft.world.phys.AABB box() { return box; }
        public GizmoStyle style() { return style; }
    }

    public static Properties cuboid(net.minecraft.world.phys.AABB box, GizmoStyle style) {
        return new Properties(box, style);
    }
}
