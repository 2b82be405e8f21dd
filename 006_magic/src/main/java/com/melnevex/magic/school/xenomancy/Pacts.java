package com.melnevex.magic.school.xenomancy;

import com.melnevex.core.bond.BondKinds;
import com.melnevex.core.bond.Bonds;
import com.melnevex.core.bond.SummonEvent;
import com.melnevex.core.bond.Summons;
import com.melnevex.core.condition.Conditions;
import com.melnevex.core.condition.EndReason;
import com.melnevex.core.condition.Origin;
import com.melnevex.magic.glyph.School;
import com.melnevex.magic.progress.Progression;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Pacts: a being signed at a binding circle serves its caster for the seal's term, for a first
 * wage and a wage on every interval. A wage left unpaid past {@link #GRACE}, or a taboo broken,
 * breaches the pact: the being goes Unbound and turns on its caster, who carries Broken Pact until
 * the reparation is paid. A being left behind is called back; a served term sends it home.
 */
public final class Pacts {

    /** How long an unpaid wage may stay due before the pact breaks. */
    public static final int GRACE = 1_200;
    /** How long a broken taboo is borne before the pact breaks. */
    public static final int TABOO_TICKS = 100;
    /** How long a being left behind is away before it is called back. */
    public static final int CALL_BACK = 40;
    /** How far from the circle or the caster a being may stand. */
    public static final int NEAR = 3;
    /** The first wage's surcharge while the caster carries Broken Pact. */
    public static final double SURCHARGE = 1.5;

    /** What signing came to: the being (null when refused), what to tell, and whether it is loose. */
    public record Signed(@Nullable Mob being, Component message, boolean unbound) {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Pacts::ended);
        NeoForge.EVENT_BUS.addListener((PlayerTickEvent.Post e) -> {
            // Pacts are advanced every 20 ticks, 20 at a time, so every counter moves in steps of
            // 20. GRACE is 60 steps, TABOO_TICKS 5 and CALL_BACK 2.
            if (e.getEntity() instanceof ServerPlayer player && player.tickCount % 20 == 0) tick(player, 20);
        });
    }

    public static PactBook book(Player player) {
        return player.getData(XenoContent.PACT_BOOK);
    }

    /**
     * The book is an attachment on the player; every change is written back here.
     */
    private static void save(Player player, PactBook book) {
        player.setData(XenoContent.PACT_BOOK, book);
    }

    /** How many items the predicate takes in the inventory. */
    public static int count(Inventory inv, Predicate<ItemStack> which) {
        // Sums the whole count of each matching stack, across every slot.
        int n = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && which.test(s)) n += s.getCount();
        }
        return n;
    }

    /** Takes {@code amount} matching items; nothing when there are not enough. */
    static boolean take(Inventory inv, Predicate<ItemStack> which, int amount) {
        // The total is checked first, so a take never stops halfway; slots are emptied in order
        // from slot 0.
        if (count(inv, which) < amount) return false;
        int left = amount;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !which.test(s)) continue;
            int n = Math.min(left, s.getCount());
            s.shrink(n);
            left -= n;
        }
        inv.setChanged();
        return true;
    }

    /** The first wage, raised by {@link #SURCHARGE} while the caster carries Broken Pact. */
    public static Seal.Wage firstWage(Player player, Seal seal) {
        boolean broken = Conditions.has(player, XenoContent.BROKEN_PACT.getId());
        // The surcharge applies only to the first wage; wages later in the term are not raised.
        return seal.first().times(broken ? SURCHARGE : 1.0);
    }

    /** How many wages the n-th breach's reparation costs: 1, 2, then 10. */
    public static int reparationTimes(int breaches) {
        // 0 or 1 breaches cost one wage, 2 cost two, and 3 or more cost ten.
        return breaches <= 1 ? 1 : breaches == 2 ? 2 : 10;
    }

    /** A free spot for a being of this type near an entity. */
    public static Optional<Vec3> near(ServerLevel level, Entity by, EntityType<?> type) {
        return near(level, by.position(), type);
    }

    static Optional<Vec3> near(ServerLevel level, Vec3 at, EntityType<?> type) {
        BlockPos centre = BlockPos.containing(at);
        // Searches square rings one to NEAR blocks out, never the centre itself. In each column it
        // tries one block up, level, then one down. A spot needs a non-air block under the feet
        // and room for the type's box.
        for (int r = 1; r <= NEAR; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    for (int dy = 1; dy >= -1; dy--) {
                        BlockPos feet = centre.offset(dx, dy, dz);
                        Vec3 spot = Vec3.atBottomCenterOf(feet);
                        if (!level.getBlockState(feet.below()).isAir()
                                && level.noCollision(type.getDimensions().makeBoundingBox(spot))) {
                            return Optional.of(spot);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /** Signs the seal at the circle from its use: tells the player how it went. */
    public static InteractionResult offer(ServerPlayer player, ServerLevel level, BlockPos circle, Seal seal) {
        Signed signed = sign(player, level, circle, seal);
        player.sendOverlayMessage(signed.message());
        return signed.being() != null ? InteractionResult.SUCCESS_SERVER : InteractionResult.FAIL;
    }

    /**
     * Signs a pact at a circle: a Writ and the first wage are taken, and the being answers. A
     * circle of too low a tier does not bind it: it comes Unbound.
     */
    public static Signed sign(ServerPlayer player, ServerLevel level, BlockPos circle, Seal seal) {
        // Xenomancy is marked as met even when the signing is refused.
        Progression.met(player, School.XENOMANCY);
        Component being = Component.translatable(seal.langKey());
        Optional<EntityType<?>> type = seal.type();
        if (type.isEmpty()) return refused("no_being", being);
        Inventory inv = player.getInventory();
        Seal.Wage first = firstWage(player, seal);
        // Every check comes before the summon, and the Writ and wage are taken only after it
        // succeeds. A refused or failed signing costs nothing.
        if (count(inv, s -> s.is(XenoContent.WRIT.get())) < 1) return refused("no_writ", being);
        if (count(inv, first.accepts()) < first.count()) return refused("no_wage", first.describe(), being);
        Vec3 spot = near(level, Vec3.atBottomCenterOf(circle.above()), type.get()).orElse(null);
        if (spot == null) return refused("no_room", being);
        boolean bound = BindingCircleBlock.tier(level, circle) >= seal.tier();
        Summons.Result r = Summons.summon(player, type.get(), level, spot,
                Summons.Terms.lasting(0).returning().bond(XenoContent.PACT_BOND));
        if (!r.ok() || r.summon() == null) return new Signed(null, r.message(), false);
        take(inv, s -> s.is(XenoContent.WRIT.get()), 1);
        take(inv, first.accepts(), first.count());
        Mob mob = r.summon();
        // An unbound being still costs the Writ and wage, but no pact is recorded for it.
        if (!bound) {
            // Too small a circle: it answers, but nothing holds it.
            Unbound.loose(mob, player);
            return new Signed(mob, say("unbound", being, seal.tier()), true);
        }
        PactBook book = book(player);
        PactBook.Pact pact = new PactBook.Pact(UUID.randomUUID(), seal.id(), Names.of(level.getRandom()),
                GlobalPos.of(level.dimension(), circle.immutable()), seal.term(), seal.wageEvery(), -1);
        // Set after construction; it is cleared while the being is away and replaced when it is
        // called back.
        pact.being = mob.getUUID();
        book.pacts.add(pact);
        save(player, book);
        mob.setCustomName(Component.literal(pact.name()));
        return new Signed(mob, say("signed", being, pact.name(), seal.termMinutes()), false);
    }

    private static Signed refused(String key, Object... args) {
        return new Signed(null, say("refused." + key, args), false);
    }

    /** The living being of a pact, or null while it is away. */
    public static @Nullable Mob beingOf(ServerPlayer player, PactBook.Pact pact) {
        if (pact.being == null) return null;
        // Searched across every level, since the being may be in another dimension.
        for (ServerLevel level : player.level().getServer().getAllLevels()) {
            if (level.getEntity(pact.being) instanceof Mob mob && mob.isAlive()) return mob;
        }
        return null;
    }

    /** How many pacts signed at this circle are kept now. */
    public static int keptAt(ServerLevel level, BlockPos circle) {
        GlobalPos here = GlobalPos.of(level.dimension(), circle);
        int n = 0;
        // Only pacts of online players are counted, and a pact with a wage due is not counted as
        // kept.
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            for (PactBook.Pact pact : book(p).pacts()) {
                if (here.equals(pact.circle()) && !pact.due()) n++;
            }
        }
        return n;
    }

    /**
     * Advances the player's pacts by {@code ticks}: beings away are called back, taboos and
     * unpaid wages counted, wages paid when they fall due, and served terms end.
     */
    public static void tick(ServerPlayer player, int ticks) {
        PactBook book = book(player);
        if (book.pacts().isEmpty()) return;
        // Iterates a copy, because breach, keep and the dropping of a pact with no seal all remove
        // from the book.
        for (PactBook.Pact pact : List.copyOf(book.pacts())) {
            Seal seal = pact.seal();
            // A pact whose seal no longer resolves is dropped without breach or message.
            if (seal == null) {
                book.pacts.remove(pact);
                continue;
            }
            // A due wage is asked for again while its grace runs: past it the pact breaks.
            if (pact.due()) {
                Seal.Wage dueWage = seal.wage().orElse(null);
                if (dueWage != null && take(player.getInventory(), dueWage.accepts(), dueWage.count())) {
                    pact.grace = -1;
                } else {
                    // Grace grows 20 at a time, so an unpaid wage breaks the pact after 1200
                    // ticks, one minute.
                    pact.grace += ticks;
                    if (pact.grace >= GRACE) {
                        breach(player, book, pact, seal);
                        continue;
                    }
                }
            }
            // The taboo must be broken without a break: any tick it is kept resets the count.
            if (seal.taboo().broken(player)) {
                pact.taboo += ticks;
                if (pact.taboo >= TABOO_TICKS) {
                    breach(player, book, pact, seal);
                    continue;
                }
            } else {
                pact.taboo = 0;
            }
            // Breaches are checked before the term, so a breach on the last step wins over a kept
            // term.
            pact.termLeft -= ticks;
            if (pact.termLeft <= 0) {
                keep(player, book, pact);
                continue;
            }
            if (seal.wage().isPresent() && seal.wageEvery() > 0) {
                pact.wageIn -= ticks;
                // The loop catches up every interval passed in this step. With wageEvery at 10,
                // each 20-tick step asks for two wages.
                while (pact.wageIn <= 0) {
                    pact.wageIn += seal.wageEvery();
                    Seal.Wage wage = seal.wage().get();
                    if (take(player.getInventory(), wage.accepts(), wage.count())) {
                        pact.grace = -1;
                    } else if (!pact.due()) {
                        pact.grace = 0;
                        player.sendOverlayMessage(say("due", pact.name(), wage.describe()));
                    }
                }
            }
            // Away time grows only while there is no being. A failed call-back is retried on every
            // step after the 40 ticks.
            if (pact.being == null) {
                pact.away += ticks;
                if (pact.away >= CALL_BACK) callBack(player, pact, seal);
            }
        }
        save(player, book);
    }

    /** Calls a being that was left behind back to its caster. */
    private static void callBack(ServerPlayer player, PactBook.Pact pact, Seal seal) {
        ServerLevel level = player.level();
        Optional<EntityType<?>> type = seal.type();
        if (type.isEmpty()) return;
        // The being is called back near the caster, not at the circle.
        Vec3 spot = near(level, player, type.get()).orElse(null);
        if (spot == null) return;
        Summons.Result r = Summons.summon(player, type.get(), level, spot,
                Summons.Terms.lasting(0).returning().bond(XenoContent.PACT_BOND));
        if (!r.ok() || r.summon() == null) return;
        r.summon().setCustomName(Component.literal(pact.name()));
        pact.being = r.summon().getUUID();
        pact.away = 0;
    }

    /** A served term: the pact ends kept, and the being goes home. */
    private static void keep(ServerPlayer player, PactBook book, PactBook.Pact pact) {
        // The pact is removed before the dismissal. If that dismissal ends the summon, ended()
        // finds no pact to mark as away.
        book.pacts.remove(pact);
        Mob mob = beingOf(player, pact);
        // A being that is away is not found, and nothing is dismissed.
        if (mob != null) Summons.dismiss(mob);
        player.sendOverlayMessage(say("kept", pact.name()));
    }

    /** A breach: the pact ends, the being goes Unbound at its caster, and reparation is owed. */
    private static void breach(ServerPlayer player, PactBook book, PactBook.Pact pact, Seal seal) {
        book.pacts.remove(pact);
        Mob mob = beingOf(player, pact);
        if (mob != null) Unbound.loose(mob, player);
        book.breaches++;
        book.owedSeal = seal.id();
        // The reparation uses the seal's plain first wage, with no surcharge. A first wage of 3 at
        // the third breach owes 30.
        book.owed = seal.first().count() * reparationTimes(book.breaches);
        // Broken Pact has no timer; it lasts until repair ends it.
        Conditions.applyUntil(player, XenoContent.BROKEN_PACT.get(), 1,
                say("until_repaired"), Origin.unknown(player.level().getGameTime()));
        save(player, book);
        player.sendOverlayMessage(say("broken", pact.name()));
    }

    /** Pays the reparation owed from the stack; true when it was paid and Broken Pact ended. */
    public static boolean repair(ServerPlayer player, ItemStack stack) {
        PactBook book = book(player);
        Optional<Seal.Wage> owed = book.owed();
        // The whole reparation must come from this one stack; part payment is refused and nothing
        // is taken.
        if (owed.isEmpty() || !owed.get().accepts().test(stack) || stack.getCount() < owed.get().count()) {
            return false;
        }
        stack.shrink(owed.get().count());
        book.owed = 0;
        book.owedSeal = "";
        save(player, book);
        Conditions.end(player, XenoContent.BROKEN_PACT.getId(), EndReason.CURED);
        player.sendOverlayMessage(say("repaired"));
        return true;
    }

    /** Lets one of the caster's pact beings go: the pact ends with no breach. */
    public static boolean release(ServerPlayer player, Mob being) {
        PactBook book = book(player);
        PactBook.Pact pact = book.byBeing(being.getUUID());
        if (pact == null) return false;
        // The pact is removed before the dismissal, so the being is not marked away and called
        // back.
        book.pacts.remove(pact);
        save(player, book);
        Summons.dismiss(being);
        return true;
    }

    /**
     * Names a pact being with a name tag and a Pact Seal: it leaves the pact and stays for good,
     * its namer's subordinate. Raised or called servants take no name.
     */
    public static boolean name(ServerPlayer player, Mob being, ItemStack tag) {
        PactBook book = book(player);
        PactBook.Pact pact = book.byBeing(being.getUUID());
        Component name = tag.get(DataComponents.CUSTOM_NAME);
        // A player in creative needs no Pact Seal.
        if (pact == null || !tag.is(Items.NAME_TAG) || name == null) return false;
        if (!player.isCreative() && !take(player.getInventory(), s -> s.is(XenoContent.PACT_SEAL.get()), 1)) {
            player.sendOverlayMessage(say("name.no_seal"));
            return false;
        }
        // The pact is removed before the being is settled and rebound, so nothing treats it as
        // away.
        book.pacts.remove(pact);
        save(player, book);
        Summons.settle(being);
        Bonds.release(being);
        Bonds.bind(being, player, BondKinds.SUBORDINATE);
        being.setCustomName(name);
        being.setPersistenceRequired();
        tag.shrink(1);
        player.sendOverlayMessage(say("named", name));
        return true;
    }

    /** A pact being that ends any other way is away: it will be called back. */
    private static void ended(SummonEvent.Ended event) {
        UUID caster = event.getCaster();
        // With the caster offline, nothing is recorded; the pact keeps its old being UUID.
        if (caster == null || !(event.getSummon().level() instanceof ServerLevel level)) return;
        if (!(level.getServer().getPlayerList().getPlayer(caster) instanceof ServerPlayer player)) return;
        PactBook book = book(player);
        PactBook.Pact pact = book.byBeing(event.getSummon().getUUID());
        if (pact == null) return;
        // Clearing the being marks it away; the tick calls it back after CALL_BACK ticks.
        pact.being = null;
        pact.away = 0;
        save(player, book);
    }

    static Component say(String key, Object... args) {
        return Component.translatable("message.melnevex_magic.pact." + key, args);
    }

    private Pacts() {}
}
