package com.melnevex.magic.school.mind.client;

import com.melnevex.core.client.condition.ConditionConfig;
import com.melnevex.core.client.dev.ScreenCapture;
import com.melnevex.core.client.help.Documentation;
import com.melnevex.core.client.ui.Ui;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.magic.Nerve;
import com.melnevex.magic.school.mind.MindConditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-side effects of the Mind conditions. While {@link MindConditions#HALLUCINATIONS}
 * or {@link MindConditions#PARANOIA} is on the local player, sounds with no source play
 * around her now and then; while hallucinating in the dark, a dim shape may stand at
 * the edge of the view until she turns towards it.
 */
@EventBusSubscriber(modid = "melnevex_magic", value = Dist.CLIENT)
public final class MindClient {

  /** The GUI layer the shape is drawn on, above the camera overlays. */
  private static final Identifier LAYER =
      Identifier.fromNamespaceAndPath("melnevex_magic", "edge_of_view");

  /** The wait before the first sound, plus up to 400 random ticks. */
  private static final long FIRST_FROM = 200;
  /** The wait between sounds after that, plus up to {@link #NEXT_SPAN} random ticks. */
  private static final long NEXT_FROM = 500;
  /**
   * So sounds after the first come every 500 to 1199 ticks.
   */
  private static final int NEXT_SPAN = 700;

  /** The sounds that may play from nowhere. */
  private static final SoundEvent[] UNSEEN = {
      SoundEvents.ZOMBIE_AMBIENT,
      SoundEvents.SKELETON_AMBIENT,
      SoundEvents.SPIDER_AMBIENT,
      SoundEvents.WOODEN_DOOR_OPEN,
      SoundEvents.CHEST_OPEN,
      SoundEvents.STONE_STEP,
  };

  /** One sound on its way -- with no body, due at {@code at}. */
  private record Due(long at, SoundEvent sound, Vec3 from, float volume) {}

  private static final List<Due> DUE = new ArrayList<>();
  /**
   * -1 means no sound is scheduled; the next tick with a condition on picks one 200 to 599 ticks
   * ahead.
   */
  private static long nextSound = -1;

  /**
   * The peripheral shape's fade-in, hold and fade-out, in ticks, and its greatest
   * opacity. {@code shapeStart < 0} while there is no shape.
   */
  private static final int SHAPE_IN = 40;
  private static final int SHAPE_HOLD = 60;
  private static final int SHAPE_OUT = 40;
  private static final float SHAPE_MOST = 0.22f;

  private static long shapeStart = -1;
  private static long shapeEnd = -1;
  /** Which edge it stands at -- -1 left, 1 right. */
  private static int side;
  /** Where she was looking when it came, to tell when she turns towards it. */
  private static float yawAtStart;

  private MindClient() {}

  @SubscribeEvent
  static void setup(FMLClientSetupEvent event) {
    Documentation.register("melnevex_magic", "minds");
    if (ScreenCapture.ENABLED) {
      event.enqueueWork(MindsCaptureShots::registerAll);
    }
  }

  @SubscribeEvent
  static void layers(RegisterGuiLayersEvent event) {
    event.registerAbove(VanillaGuiLayers.CAMERA_OVERLAYS, LAYER, MindClient::render);
  }

  @SubscribeEvent
  static void loggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
    // All timing is in game time of the world left, so nothing carries over to the next world.
    DUE.clear();
    shapeEnd = -1;
    shapeStart = -1;
    nextSound = -1;
  }

  @SubscribeEvent
  static void tick(ClientTickEvent.Post event) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer player = mc.player;
    if (player == null || mc.level == null || mc.isPaused()) {
      return;
    }
    long now = mc.level.getGameTime();
    // A clear-eyed or dead player gets none of it.
    boolean clear = Nerve.clearEyed(player) || !player.isAlive();
    boolean seeing = !clear && Conditions.has(player, MindConditions.HALLUCINATIONS.getId());
    boolean followed = !clear && Conditions.has(player, MindConditions.PARANOIA.getId());
    var random = player.getRandom();
    if (!seeing && !followed) {
      // Ending both conditions also drops any queued footsteps not yet played.
      nextSound = -1;
      DUE.clear();
    } else if (nextSound < 0) {
      nextSound = now + FIRST_FROM + random.nextInt(400);
    } else if (now >= nextSound) {
      nextSound = now + NEXT_FROM + random.nextInt(NEXT_SPAN);
      // Paranoia alone always brings footsteps; with both conditions it is a coin flip between
      // footsteps and a sound from somewhere.
      if (followed && (!seeing || random.nextBoolean())) {
        footsteps(player, now, random);
      } else {
        somewhere(player, now, random);
      }
    }
    // Play every queued sound that has come due.
    Iterator<Due> it = DUE.iterator();
    while (it.hasNext()) {
      Due due = it.next();
      // The queue is not in time order, so every entry is checked rather than stopping at the
      // first one not due.
      if (now < due.at()) {
        continue;
      }
      it.remove();
      mc.getSoundManager().play(new SimpleSoundInstance(due.sound(), SoundSource.HOSTILE,
          due.volume(), 0.9f + random.nextFloat() * 0.2f,
          random, due.from().x, due.from().y, due.from().z));
    }

    // The peripheral shape: only in the dark, rarely.
    boolean dark = mc.level.getMaxLocalRawBrightness(
        BlockPos.containing(player.getEyePosition())) <= 7;
    // Light level 7 or less counts as dark.
    if (shapeStart >= 0) {
      // Turning towards it, light, or the hallucination ending fades it out early.
      float turned = Mth.wrapDegrees(player.getYRot() - yawAtStart) * side;
      if (turned > 25.0f || !dark || !seeing) {
        // Only brings the end forward: an end already 40 ticks or less away is left as it is.
        if (shapeEnd < 0 || shapeEnd > now + SHAPE_IN) {
          shapeEnd = now + 20;
        }
      }
      if (shapeEnd >= 0 && now >= shapeEnd) {
        shapeEnd = -1;
        shapeStart = -1;
      }
    } else if (seeing && dark && shapesAllowed(mc) && random.nextInt(400) == 0) {
      shapeStart = now;
      shapeEnd = now + SHAPE_IN + SHAPE_HOLD + SHAPE_OUT;
      side = random.nextBoolean() ? 1 : -1;
      yawAtStart = player.getYRot();
    }
  }

  /** A sound with no body, 6 to 12 blocks away in a random direction. */
  private static void somewhere(LocalPlayer player, long now, RandomSource random) {
    double angle = random.nextDouble() * Math.PI * 2;
    double dist = 6.0 + random.nextDouble() * 6.0;
    Vec3 from = player.position().add(
        Math.cos(angle) * dist, random.nextDouble() * 2.0 - 0.5, Math.sin(angle) * dist);
    DUE.add(new Due(now, UNSEEN[random.nextInt(UNSEEN.length)], from, 0.45f));
  }

  /**
   * Footsteps 3 to 5 blocks behind her, with the step sound of the block she is
   * standing on.
   */
  private static void footsteps(LocalPlayer player, long now, RandomSource random) {
    // Only the horizontal direction counts, so looking up or down still puts the steps behind her
    // at ground level.
    Vec3 back = player.getLookAngle().multiply(1, 0, 1).normalize().scale(-(3.0 + random.nextDouble() * 2.0));
    Vec3 from = player.position().add(back);
    SoundEvent step = player.level()
        .getBlockState(player.blockPosition().below()).getSoundType().getStepSound();
    // Two or three steps, 7 ticks apart.
    int n = 2 + random.nextInt(2);
    for (int i = 0; i < n; i++) {
      // All steps come from the same spot, the first one right away.
      DUE.add(new Due(now + i * 7L, step, from, 0.3f));
    }
  }

  private static boolean shapesAllowed(Minecraft mc) {
    return !ConditionConfig.reducedMotion()
        && mc.options.screenEffectScale().get() > 0.01;
  }

  /**
   * The shape: a dark vertical smudge at one edge of the screen, most opaque in its
   * middle, drawn as one-pixel columns.
   */
  private static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
    Minecraft mc = Minecraft.getInstance();
    if (shapeStart < 0 || mc.level == null || mc.gui.hud.isHidden() || !shapesAllowed(mc)) {
      return;
    }
    float now = mc.level.getGameTime() + delta.getGameTimeDeltaPartialTick(false);
    float in = Math.clamp((now - shapeStart) / (float) SHAPE_IN, 0, 1);
    // With no end set the shape holds at full strength; when cut short with 20 ticks left, it
    // starts fading from half strength.
    float out = shapeEnd < 0 ? 1 : Math.clamp((shapeEnd - now) / (float) SHAPE_OUT, 0, 1);
    // At full strength the opacity is 0.22 times the screen effect scale, 0.22 at a scale of 1.
    float a = Math.min(in, out) * SHAPE_MOST * (float) (double) mc.options.screenEffectScale().get();
    if (a <= 0.005f) {
      return;
    }
    int w = g.guiWidth();
    int h = g.guiHeight();
    // At least 8 pixels wide; for example 30 pixels on a 480-wide screen.
    int cw = Math.max(8, w / 16);
    int ch = (int) (h * 0.42f);
    int x = side < 0 ? (int) (w * 0.02f) : (int) (w * 0.98f) - cw;
    int y = (int) (h * 0.30f);
    for (int i = 0; i < cw; i++) {
      // One column at a time, shorter and fainter towards the sides.
      float across = 1.0f - Math.abs((i + 0.5f) / cw * 2.0f - 1.0f);
      int top = y + (int) ((1.0f - across) * ch * 0.18f);
      int bottom = y + ch - (int) ((1.0f - across) * ch * 0.10f);
      // Each column's opacity runs from 0.35 of the overall alpha at the edges to all of it in the
      // middle.
      g.fill(x + i, top, x + i + 1, bottom, Ui.alpha(0xFF0A090F, a * (0.35f + 0.65f * across)));
    }
  }
}
