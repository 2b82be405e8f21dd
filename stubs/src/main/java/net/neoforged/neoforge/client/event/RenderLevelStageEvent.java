// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: only what this project calls.
package net.neoforged.neoforge.client.event;

public class RenderLevelStageEvent extends net.neoforged.bus.api.Event {
    /** After the sky is drawn, before the opaque terrain. */
    public static class AfterSky extends RenderLevelStageEvent {
    }

    /** After the opaque terrain is drawn. */
    public static class AfterOpaqueBlocks extends RenderLevelStageEvent {
    }

    /** After the opaque features (entities, block entities) are drawn, before the translucent terrain. */
    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {
        private final net.minecraft.client.renderer.LevelRenderer levelRenderer;
        private final com.mojang.renderpearl.api.commands.RenderPass renderPass;
        public AfterOpaqueFeatures() { this(null, null); }
        public AfterOpaqueFeatures(net.minecraft.client.renderer.LevelRenderer levelRenderer, com.mojang.renderpearl.api.commands.RenderPass renderPass) { this.levelRenderer = levelRenderer; this.renderPass = renderPass; }
        public net.minecraft.client.renderer.LevelRenderer getLevelRenderer() { return levelRenderer; }
        public com.mojang.renderpearl.api.commands.RenderPass getRenderPass() { return renderPass; }
    }

    /** After the translucent terrain is drawn. */
    public static class AfterTranslucentBlocks extends RenderLevelStageEvent {
    }
}
