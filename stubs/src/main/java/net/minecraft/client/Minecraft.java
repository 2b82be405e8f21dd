// Stand-in for Minecraft's net.minecraft.client.Minecraft: a headless client (no window, no rendering) holding the client's parts.
package net.minecraft.client;

import java.io.File;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;

public class Minecraft {
    public net.minecraft.client.particle.ParticleEngine particleEngine = new net.minecraft.client.particle.ParticleEngine();
    public net.minecraft.world.entity.Entity crosshairPickEntity;
    /** The connection to the server (the player's), or null when not in a world. */
    public net.minecraft.client.multiplayer.ClientPacketListener getConnection() { return player == null ? null : player.connection; }
    /**
     * The partial tick is always 1 in this stub, whereas Minecraft's tracker gives how far into
     * the current tick the frame falls.
     */
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;
    public DeltaTracker getDeltaTracker() { return deltaTracker; }
    private final net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher = new net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher();
    public net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    private final net.minecraft.client.resources.model.ModelManager modelManager = new net.minecraft.client.resources.model.ModelManager();
    public net.minecraft.client.resources.model.ModelManager getModelManager() { return modelManager; }
    private final net.minecraft.client.renderer.texture.TextureManager textureManager = new net.minecraft.client.renderer.texture.TextureManager();
    public net.minecraft.client.renderer.texture.TextureManager getTextureManager() { return textureManager; }
    private final net.minecraft.client.resources.model.AtlasManager atlasManager = new net.minecraft.client.resources.model.AtlasManager();
    public net.minecraft.client.resources.model.AtlasManager getAtlasManager() { return atlasManager; }
    private final net.minecraft.client.renderer.ShaderManager shaderManager = new net.minecraft.client.renderer.ShaderManager();
    public net.minecraft.client.renderer.ShaderManager getShaderManager() { return shaderManager; }
    private final net.minecraft.client.color.block.BlockColors blockColors = new net.minecraft.client.color.block.BlockColors();
    public net.minecraft.client.color.block.BlockColors getBlockColors() { return blockColors; }
    /**
     * Always the empty manager in this stub, rather than Minecraft's manager over the loaded
     * resource packs.
     */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() { return net.minecraft.server.packs.resources.ResourceManager.EMPTY; }
    /** Whether the caller runs on the render thread; the stand-in runs everything on one thread. */
    public boolean isSameThread() {
        return true;
    }
    public net.minecraft.client.renderer.extract.LevelExtractor levelExtractor = new net.minecraft.client.renderer.extract.LevelExtractor();
    private final FramerateLimitTracker framerateLimitTracker = new FramerateLimitTracker();

    public FramerateLimitTracker getFramerateLimitTracker() { return framerateLimitTracker; }
    public net.minecraft.client.renderer.LevelRenderer levelRenderer = new net.minecraft.client.renderer.LevelRenderer();
    public net.minecraft.client.multiplayer.MultiPlayerGameMode gameMode;
    public net.minecraft.world.phys.HitResult hitResult;
    public net.minecraft.client.gui.screens.Screen screen;
    /** Opens {@code screen} (null for none) as {@link Gui#setScreen} does: the old one removed, the new one initialised. */
    public void setScreen(net.minecraft.client.gui.screens.Screen screen) { gui.setScreen(screen); }
    private final net.minecraft.client.renderer.entity.EntityRenderDispatcher entityRenderDispatcher = new net.minecraft.client.renderer.entity.EntityRenderDispatcher();
    public net.minecraft.client.renderer.entity.EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    /**
     * Always false in this stub; Minecraft reports whether a Shift key is held.
     */
    public boolean hasShiftDown() { return false; }
    public net.minecraft.world.entity.Entity getCameraEntity() { return player; }
    /** The stand-in client plays on no integrated server. */
    public net.minecraft.client.server.IntegratedServer getSingleplayerServer() { return null; }
    /**
     * Never paused in this stub; Minecraft pauses a single-player game while a pausing screen is
     * open.
     */
    public boolean isPaused() { return false; }
    private static volatile Minecraft instance;

    public final Font font = new Font();
    public final Options options = new Options();
    public final MouseHandler mouseHandler = new MouseHandler();
    public final File gameDirectory = new File(".");
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public LocalPlayer player;
    public ClientLevel level;
    /**
     * A fixed-size window in this stub, whereas Minecraft's follows the real window.
     */
    private final Window window = new Window(1920, 1080, 4.0);
    private final SoundManager soundManager = new SoundManager();
    private final Tutorial tutorial = new Tutorial();

    private Minecraft() {
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(new RenderTarget(window.getWidth(), window.getHeight()));
    }

    public static Minecraft getInstance() {
        Minecraft mc = instance;
        if (mc == null) {
            synchronized (Minecraft.class) {
                if (instance == null) {
                    instance = new Minecraft();
                }
                mc = instance;
            }
        }
        return mc;
    }

    public Window getWindow() {
        return window;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    private volatile boolean running = true;
    /** Whether the client runs: it ticks until {@link #stop} closes it. */
    public boolean isRunning() { return running; }

    /** Closes the client: it ticks no more. */
    public void stop() {
        running = false;
    }
}
