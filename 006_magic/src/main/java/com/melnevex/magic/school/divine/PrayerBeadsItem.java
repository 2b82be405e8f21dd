package com.melnevex.magic.school.divine;

import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/**
 * Prayer beads: told, they carry a petition to the power the player stands best with (their vowed
 * power first). Near death they carry the last stand instead, the plea ({@link Petitions#plead}).
 */
public class PrayerBeadsItem extends Item {

    public PrayerBeadsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // The client only reports success; all the real work happens on the server.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // Using the beads counts as meeting the Divine school, before any plea or petition.
        Progression.met(sp, School.DIVINE);
        // Dying, the beads plead; the roll is the world's, one in a hundred.
        if (Petitions.whyNotPlea(sp) == null) {
            Petitions.plead(sp, sp.getRandom().nextInt(100));
            return InteractionResult.SUCCESS_SERVER;
        }
        Power power = Favour.payer(sp);
        // With no power to petition, the player is told and the use fails.
        if (power == null) {
            sp.sendOverlayMessage(Component.translatable("message.melnevex_magic.petition.nobody"));
            return InteractionResult.FAIL;
        }
        return Petitions.ask(sp, power) ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }
}
