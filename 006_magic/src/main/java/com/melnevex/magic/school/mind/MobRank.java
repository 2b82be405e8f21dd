package com.melnevex.magic.school.mind;

import com.melnevex.magic.MelneVexMagic;

import java.lang.reflect.Method;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

/**
 * What rank a mob wears -- level, {@code elite} and {@code champion}, as recorded by
 * Adventure's mob attachment.
 *
 * <p>The attachment is looked up by its id rather than imported, so this works with or
 * without Adventure loaded: without it there is simply nothing to find. Its accessors
 * are reached reflectively and then remembered.</p>
 */
final class MobRank {

  /** A mob's rank; {@code PLAIN} is the ordinary one (level 0). */
  record Rank(int level, boolean elite, boolean champion) {
    static final Rank PLAIN = new Rank(0, false, false);
  }

  private static final Identifier ADVENTURE_MOB =
      Identifier.fromNamespaceAndPath("melnevex_adventure", "mob");

  /**
   * type is written before looked, and both are volatile, so a thread that sees looked also sees
   * the lookup result.
   */
  private static volatile boolean looked;
  private static volatile @Nullable AttachmentType<?> type;
  private static volatile @Nullable Method level;
  private static volatile @Nullable Method elite;
  private static volatile @Nullable Method champion;

  static Rank of(Entity entity) {
    AttachmentType<?> t = type();
    if (t == null) {
      return Rank.PLAIN;
    }
    Object info = entity.getExistingDataOrNull(t);
    if (info == null) {
      return Rank.PLAIN;
    }
    try {
      // The accessors come from the first attachment value seen and are then used for every mob.
      if (level == null) {
        Class<?> c = info.getClass();
        level = c.getMethod("level");
        elite = c.getMethod("elite");
        champion = c.getMethod("champion");
      }
      // The casts unbox the results; an accessor returning another type throws ClassCastException,
      // caught below.
      return new Rank((int) level.invoke(info), (boolean) elite.invoke(info), (boolean) champion.invoke(info));
    } catch (ReflectiveOperationException | ClassCastException e) {
      // The attachment exists but does not have the expected shape. Log it and stop
      // reading ranks from it from now on.
      MelneVexMagic.LOGGER.debug("Could not read a mob's rank from {}", ADVENTURE_MOB, e);
      // looked stays true, so type() never looks again and every later call returns PLAIN.
      type = null;
      return Rank.PLAIN;
    }
  }

  /** The attachment every rank is read from, or {@code null} where Adventure is not loaded. */
  private static @Nullable AttachmentType<?> type() {
    if (!looked) {
      type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(ADVENTURE_MOB);
      looked = true;
    }
    return type;
  }

  private MobRank() {}
}
