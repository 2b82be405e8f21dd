package com.melnevex.magic.school.mind;

import com.melnevex.core.magic.Nerve;
import com.melnevex.core.nerve.NerveBand;
import com.melnevex.core.nerve.NerveEvent;
import com.melnevex.core.nerve.NerveSource;
import com.melnevex.core.nerve.NerveSources;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Grimoire;
import com.melnevex.magic.progress.Mark;
import com.melnevex.magic.progress.Progression;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.CampfireBlock;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.AnimalTameEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Mind's heartstrings: a player is given one for each creature they tame, breed, cure or name — once per creature,
 * tracked on the creature itself.
 *
 * <p>Holding heartstrings at a lit campfire attunes the player to Mind ({@link #attune}); shifting empty-handed at
 * one rests or wakes the school. The healer of a zombie villager is remembered in {@link #CURING} until it converts.
 */
public final class Company {

    /** Persistent-data flag on a creature that has already given its heartstring. */
    private static final String GIVEN = "melnevex_magic.heartstring";
    /** Zombie villager → the player who fed it the golden apple. */
    private static final Map<UUID, UUID> CURING = new ConcurrentHashMap<>();

    /** The ways a creature earns its heartstring. */
    public enum Way { TAME, BREED, CURE, NAME }

    static void register() {
        // Taming.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AnimalTameEvent.class, tame -> {
            // Registered at LOWEST so a listener that cancels the tame runs first, and no
            // heartstring is given for a cancelled tame.
            if (!tame.isCanceled() && tame.getTamer() instanceof ServerPlayer player) {
                gift(player, tame.getAnimal(), Way.TAME);
            }
        });
        // Breeding.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, BabyEntitySpawnEvent.class, baby -> {
            // The child can be null, and a cancelled spawn gives nothing.
            if (!baby.isCanceled() && baby.getCausedByPlayer() instanceof ServerPlayer player && baby.getChild() != null) {
                gift(player, baby.getChild(), Way.BREED);
            }
        });
        // Naming, and the start of curing.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, PlayerInteractEvent.EntityInteract.class, Company::interact);
        // Curing completes later.
        NeoForge.EVENT_BUS.addListener(LivingConversionEvent.Post.class, Company::converted);
        // A one-time hint the first time the nerve slips.
        NeoForge.EVENT_BUS.addListener(NerveEvent.BandChanged.class, Company::firstSlip);
        // Meeting Mind by a campfire.
        NeoForge.EVENT_BUS.addListener(EntityTickEvent.Post.class, Company::byTheFire);
        // The rite — right-click a lit campfire while holding a heartstring — and shifting empty-handed at one to rest or wake Mind.
        NeoForge.EVENT_BUS.addListener(PlayerInteractEvent.RightClickBlock.class, Company::rite);
    }

    /**
     * Gives the player a heartstring for this creature, once per creature and never for players. Returns whether one
     * was given.
     */
    public static boolean gift(ServerPlayer player, Entity beast, Way way) {
        // The flag is set before the item is handed out, so a later event on the same creature
        // finds it already given and returns at once.
        if (beast instanceof Player || beast.getPersistentData().getBooleanOr(GIVEN, false)) return false;
        beast.getPersistentData().putBoolean(GIVEN, true);
        ItemStack thread = new ItemStack(MindContent.HEARTSTRING.get());
        // Inventory.add may take only part of the stack; whatever it leaves in the stack is what
        // gets dropped.
        if (!player.getInventory().add(thread)) {
            player.spawnAtLocation(player.level(), thread); // dropped at the player's feet when the inventory is full
        }
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.HEART, beast.getX(), beast.getY() + beast.getBbHeight() + 0.3,
                beast.getZ(), 3, 0.3, 0.2, 0.3, 0);
        level.playSound(null, beast.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.6f, 1.4f);
        // Meeting Mind; the first gift also marks it practised with a larger share of practice.
        Progression.met(player, School.MIND);
        // The first gift adds 100 practice on top of the usual 20, so 120 in all; later gifts add
        // only 20.
        if (!Grimoire.of(player).has(School.MIND, Mark.PRACTISED)) {
            Progression.mark(player, School.MIND, Mark.PRACTISED);
            Progression.practise(player, School.MIND, 100.0);
        }
        Progression.practise(player, School.MIND, 20.0);
        // Tell the player which way earned it.
        if (player.connection != null) {
            player.sendOverlayMessage(Component.translatable(
                    "message.melnevex_magic.mind.heartstring." + way.name().toLowerCase(Locale.ROOT), beast.getName()));
        }
        return true;
    }

    private static void interact(PlayerInteractEvent.EntityInteract e) {
        if (e.isCanceled() || !(e.getEntity() instanceof ServerPlayer player)) return;
        ItemStack held = e.getItemStack();
        Entity target = e.getTarget();

        // Naming — only a name tag that changes the mob's name counts.
        if (held.is(Items.NAME_TAG) && target instanceof Mob mob && mob.isAlive()
                && held.has(DataComponents.CUSTOM_NAME)
                && !held.get(DataComponents.CUSTOM_NAME).equals(mob.getCustomName())) {
            gift(player, mob, Way.NAME);
        }
        // Curing — the interact names the healer; conversion is when it lands.
        else if (held.is(Items.GOLDEN_APPLE) && target instanceof ZombieVillager z && z.hasEffect(MobEffects.WEAKNESS)) {
            // The healer is only recorded here; the gift waits for the conversion. A later apple
            // from another player overwrites the entry, so the last feeder is credited.
            CURING.put(z.getUUID(), player.getUUID());
        }
    }

    private static void converted(LivingConversionEvent.Post e) {
        if (!(e.getEntity() instanceof ZombieVillager) || !(e.getOutcome() instanceof Villager villager)) return;
        // Removing the entry on conversion keeps each cure credited once. If the healer is offline
        // by then, the entry is still dropped and no heartstring is given.
        UUID healerId = CURING.remove(e.getEntity().getUUID());
        if (healerId != null && villager.level() instanceof ServerLevel level
                && level.getServer().getPlayerList().getPlayer(healerId) instanceof ServerPlayer healer) {
            gift(healer, villager, Way.CURE);
        }
    }

    /** Hints once, the first time the nerve worsens to uneasy or beyond. */
    private static void firstSlip(NerveEvent.BandChanged e) {
        ServerPlayer player = e.getPlayer();
        // Only a worsening that reaches UNEASY or a worse band counts; improving changes and
        // milder bands are ignored.
        if (!e.worse() || !e.getTo().atLeast(NerveBand.UNEASY)
                || MindContent.state(player).hinted() || player.connection == null) return;
        // Storing the hinted state first keeps the message to a single time per player.
        MindContent.setState(player, new MindContent.MindState(true));
        player.sendSystemMessage(Component.translatable("message.melnevex_magic.mind.first_slip"));
    }

    /** Every 40 ticks: a player who hasn't met Mind meets it while a campfire is restoring their nerve. */
    private static void byTheFire(EntityTickEvent.Post e) {
        // Adding the entity id spreads players across the 40 ticks, so they are not all checked on
        // the same tick.
        if (!(e.getEntity() instanceof ServerPlayer player) || (player.level().getGameTime() + player.getId()) % 40L != 0) return;
        if (player.connection == null || Grimoire.of(player).met(School.MIND)) return;
        // Only while the campfire is actually filling a nerve below its maximum.
        for (NerveSource s : Nerve.state(player).sources()) {
            // A campfire source counts only while it adds nerve and the nerve is below its
            // maximum; a full nerve never triggers the meeting.
            if (s.id().equals(NerveSources.CAMPFIRE) && s.perMinute() > 0f
                    && Nerve.get(player) < Nerve.max(player)) {
                Progression.met(player, School.MIND);
                player.sendOverlayMessage(Component.translatable("message.melnevex_magic.mind.by_the_fire"));
                return;
            }
        }
    }

    /** The rite at a lit campfire: a heartstring attunes; shifting empty-handed (once Mind is met) rests or wakes Mind. */
    private static void rite(PlayerInteractEvent.RightClickBlock e) {
        ItemStack held = e.getItemStack();
        Player who = e.getEntity();
        boolean givenOver = held.is(MindContent.HEARTSTRING.get());
        // The empty-handed shift is limited to the main hand, so one click cannot toggle rest
        // twice, once per hand.
        boolean shifted = held.isEmpty() && who.isShiftKeyDown() && e.getHand() == InteractionHand.MAIN_HAND
                && Grimoire.of(who).met(School.MIND);
        if (!givenOver && !shifted) return;
        // Only a lit campfire answers.
        BlockPos pos = e.getPos();
        if (!CampfireBlock.isLitCampfire(e.getLevel().getBlockState(pos))) {
            return;
        }
        // The campfire's own use doesn't run.
        e.setCanceled(true);
        e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        if (!(who instanceof ServerPlayer player)) return;
        if (givenOver) {
            attune(player, held);
        } else {
            // The rest state is toggled: a rested school is woken and an active one is rested.
            boolean to = !Grimoire.of(player).rested(School.MIND);
            Progression.rest(player, School.MIND, to);
            player.sendOverlayMessage(Component.translatable("message.melnevex_magic.practice."
                            + (to ? "rested" : "woken"), Component.translatable(School.MIND.langKey())));
        }
    }

    /** Attunes the player to Mind for two heartstrings (free in creative); returns the message key sent. */
    public static String attune(ServerPlayer player, ItemStack held) {
        Progression.met(player, School.MIND);
        Grimoire book = Grimoire.of(player);
        Component thread = new ItemStack(MindContent.HEARTSTRING.get()).getHoverName();
        String key;
        // Checks run in order: already attuned, then not yet practised, then enough heartstrings.
        // A short stack consumes nothing.
        if (book.has(School.MIND, Mark.ATTUNED)) {
            key = "attuned_already";
        } else if (!book.has(School.MIND, Mark.PRACTISED)) {
            key = "attune_first";
        } else if (held.getCount() >= 2 || player.isCreative()) {
            if (!player.isCreative()) {
                // Two heartstrings are taken from the stack the player is holding; creative
                // players keep theirs.
                held.shrink(2);
            }
            Progression.mark(player, School.MIND, Mark.ATTUNED);
            key = "attuned";
        } else {
            key = "attune_short";
        }
        player.sendOverlayMessage(Component.translatable("message.melnevex_magic.mind." + key,
                2, thread));
        return key;
    }

    /** Whether this creature has already given a heartstring. */
    public static boolean given(@Nullable LivingEntity entity) {
        // Null gives false.
        return entity != null && entity.getPersistentData().getBooleanOr(GIVEN, false);
    }

    private Company() {}
}
