package com.melnevex.magic.school.divine;

import com.melnevex.core.bond.Allegiance;
import com.melnevex.core.condition.Condition;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.Origin;
import com.melnevex.core.magic.Nerve;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Petitions asked of the powers, paid for in favour.
 *
 * <p>Four petitions, one per power:
 * <ul>
 *   <li><b>HEARTH</b> — allies near the asker are hearthwarded, and players among them regain nerve;</li>
 *   <li><b>HERD</b> — allies near the asker are mended;</li>
 *   <li><b>ROAD</b> — the asker kneels for five seconds, then is taken to their shrine, or their bed;</li>
 *   <li><b>REST</b> — the undead near the asker are turned for a moment.</li>
 * </ul>
 *
 * <p>The last stand is {@link #plead}.</p>
 */
public final class Petitions {
    /** The range of a petition of the hearth and the herd. */
    public static final double REACH = 8;

    /** The range of turning the dead. */
    public static final float MEND_HEAL_PLACEHOLDER_UNUSED = 0;
}
