package com.melnevex.adventure.creature.mob;

import com.melnevex.adventure.creature.PassiveCreature;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A leopard seal. Wary of people and quick to bite back, it comes to trust whoever feeds it fish,
 * and never turns on someone it trusts.
 */
public class LeopardSeal extends PassiveCreature {

    /** The players it trusts, by UUID; saved with it. */
    private final Set<UUID> trusted = new HashSet<>();

    public LeopardSeal(EntityType<? extends LeopardSeal> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Each bite of the melee goal deals this attack damage, 5 points.
        return passiveAttributes(30, 0.25).add(Attributes.ATTACK_DAMAGE, 5.0);
    }

    @Override
    protected void addGoals() {
        // It only fights back. The one target goal picks whoever hurt it, and the melee goal
        // chases at 1.3 times its speed and keeps chasing when it loses sight of the target.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.3, true));
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
    }

    /** Whether it trusts {@code player}. */
    public boolean trusts(Player player) {
        return trusted.contains(player.getUUID());
    }

    /** Raw cod and salmon, besides anything of its food tag. */
    private boolean fish(ItemStack stack) {
        return stack.is(Items.COD) || stack.is(Items.SALMON) || isFood(stack);
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // A fish from the hand wins its trust; it eats the fish whether it trusted the feeder or not.
        if (fish(stack) && !isBaby()) {
            // Only the server eats the fish and grants trust. The client returns SUCCESS too, so
            // the hand swings on both sides without the effect running twice.
            if (level() instanceof ServerLevel level) {
                stack.consume(1, player);
                trusted.add(player.getUUID());
                // Dropping the feeder as a target ends a fight already under way right away.
                if (getTarget() == player) {
                    setTarget(null);
                }
                heal(2);
                playSound(SoundEvents.FOX_EAT, 1.0F, 1.0F);
                level.sendParticles(ParticleTypes.HEART, getX(), getY() + getBbHeight(), getZ(), 3, 0.3, 0.2, 0.3, 0.0);
            }
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // It never bites a player it trusts, whatever happened.
        return !(target instanceof Player player && trusts(player)) && super.canAttack(target);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Stored as a list in the set's iteration order, which carries no meaning.
        output.store("Trusted", UUIDUtil.CODEC.listOf(), trusted.stream().toList());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // Clearing first makes a reload replace the set instead of merging into it. When the key
        // is missing, it trusts no one.
        trusted.clear();
        input.read("Trusted", UUIDUtil.CODEC.listOf()).ifPresent(trusted::addAll);
    }
}
