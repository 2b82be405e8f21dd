package com.melnevex.adventure.creature;

import com.melnevex.adventure.creature.mob.Blobfish;
import com.melnevex.adventure.creature.mob.BoneHound;
import com.melnevex.adventure.creature.mob.Brimwarden;
import com.melnevex.adventure.creature.mob.CarrionWing;
import com.melnevex.adventure.creature.mob.Emberkin;
import com.melnevex.adventure.creature.mob.Gazelle;
import com.melnevex.adventure.creature.mob.HollowThrall;
import com.melnevex.adventure.creature.mob.HoneyBadger;
import com.melnevex.adventure.creature.mob.Lampwisp;
import com.melnevex.adventure.creature.mob.LeopardSeal;
import com.melnevex.adventure.creature.mob.Meerkat;
import com.melnevex.adventure.creature.mob.Owl;
import com.melnevex.adventure.creature.mob.Seabunny;
import com.melnevex.adventure.creature.mob.Tallymite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The creature registry: every {@link Creature} of the mod, its entity type and spawn egg, and the
 * attributes and spawn rules hooked in on the mod bus.
 */
public final class Creatures {

    /**
     * Both registers use the mod id "melnevex_adventure". Entries queued on them only take effect
     * once register attaches them to the mod bus.
     */
    public static final DeferredRegister.Entities ENTITIES = DeferredRegister.createEntities("melnevex_adventure");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_adventure");

    /** Every creature, in the order it was declared. */
    private static final List<Creature<?>> ALL = new ArrayList<>();

    // ---- Wildlife ----

    /** Deep-water fish; decompresses above the pressure it tolerates. */
    public static final Creature<Blobfish> BLOBFISH = add(Creature.builder("blobfish", Blobfish::new, Creature.Kind.PASSIVE)
            .size(0.5f, 0.4f)
            .movement(Creature.Movement.SWIM)
            .attributes(Blobfish::createAttributes));
    public static final Creature<Meerkat> MEERKAT = add(Creature.builder("meerkat", Meerkat::new, Creature.Kind.PASSIVE)
            .size(0.4f, 0.7f)
            .school(4)
            .attributes(Meerkat::createAttributes));
    public static final Creature<Owl> OWL = add(Creature.builder("owl", Owl::new, Creature.Kind.PASSIVE)
            .size(0.5f, 0.8f)
            .movement(Creature.Movement.FLY)
            .light(Creature.Light.SHY)
            .attributes(Owl::createAttributes));
    /** A sea slug that crawls the sea floor; poisons what bites it. */
    public static final Creature<Seabunny> SEABUNNY = add(Creature.builder("seabunny", Seabunny::new, Creature.Kind.PASSIVE)
            .size(0.3f, 0.2f)
            .movement(Creature.Movement.CRAWL)
            .school(3)
            .attributes(Seabunny::createAttributes));
    public static final Creature<HoneyBadger> HONEY_BADGER = add(Creature.builder("honey_badger", HoneyBadger::new, Creature.Kind.NEUTRAL)
            .size(0.6f, 0.6f)
            .attributes(HoneyBadger::createAttributes));
    /**
     * 600 ticks is 30 seconds at 20 ticks a second. For aquatic movements, getMaxAirSupply in
     * PassiveCreature reads the creature's breath ticks.
     */
    public static final Creature<LeopardSeal> LEOPARD_SEAL = add(Creature.builder("leopard_seal", LeopardSeal::new, Creature.Kind.NEUTRAL)
            .size(1.2f, 0.8f)
            .movement(Creature.Movement.DIVE)
            .breath(600)
            .attributes(LeopardSeal::createAttributes));
    public static final Creature<Gazelle> GAZELLE = add(Creature.builder("gazelle", Gazelle::new, Creature.Kind.PASSIVE)
            .size(0.8f, 1.3f)
            .school(5)
            .attributes(Gazelle::createAttributes));

    // ---- Summons ----

    public static final Creature<HollowThrall> HOLLOW_THRALL = add(Creature.builder("hollow_thrall", HollowThrall::new, Creature.Kind.SUMMONED)
            .size(0.6f, 1.95f)
            .attributes(HollowThrall::createAttributes));
    public static final Creature<BoneHound> BONE_HOUND = add(Creature.builder("bone_hound", BoneHound::new, Creature.Kind.SUMMONED)
            .size(0.8f, 0.85f)
            .attributes(BoneHound::createAttributes));
    public static final Creature<CarrionWing> CARRION_WING = add(Creature.builder("carrion_wing", CarrionWing::new, Creature.Kind.SUMMONED)
            .size(0.6f, 0.6f)
            .movement(Creature.Movement.FLY)
            .attributes(CarrionWing::createAttributes));
    public static final Creature<Brimwarden> BRIMWARDEN = add(Creature.builder("brimwarden", Brimwarden::new, Creature.Kind.SUMMONED)
            .size(0.9f, 2.4f)
            .type(t -> t.fireImmune())
            .attributes(Brimwarden::createAttributes));
    public static final Creature<Tallymite> TALLYMITE = add(Creature.builder("tallymite", Tallymite::new, Creature.Kind.SUMMONED)
            .size(0.4f, 0.4f)
            .attributes(Tallymite::createAttributes));
    /** A burning servant: immune to fire, sets alight what it strikes. */
    public static final Creature<Emberkin> EMBERKIN = add(Creature.builder("emberkin", Emberkin::new, Creature.Kind.SUMMONED)
            .size(0.6f, 1.4f)
            .type(t -> t.fireImmune())
            .glow(Creature.Glow.PULSE)
            .attributes(Emberkin::createAttributes));
    /** A small floating familiar that carries a light with it. */
    public static final Creature<Lampwisp> LAMPWISP = add(Creature.builder("lampwisp", Lampwisp::new, Creature.Kind.SUMMONED)
            .size(0.4f, 0.4f)
            .movement(Creature.Movement.FLY)
            .glow(Creature.Glow.PULSE)
            .attributes(Lampwisp::createAttributes));

    /**
     * Each field builds its creature and appends it here, so ALL keeps field order. A creature
     * built without add gets no attributes, no placement and no lookup through of or find.
     */
    private static <T extends Mob> Creature<T> add(Creature.Builder<T> builder) {
        Creature<T> creature = builder.build();
        ALL.add(creature);
        return creature;
    }

    /** Every creature of the mod. */
    public static List<Creature<?>> all() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(ALL);
    }

    /** The creature whose entity type is {@code type}. */
    public static Creature<?> of(EntityType<?> type) {
        // Throws for any type not built here, including vanilla types. Callers that may pass such
        // a type use find.
        return find(type).orElseThrow(() -> new IllegalArgumentException("not a creature of this mod: " + type));
    }

    /** The creature whose entity type is {@code type}, if it is one of this mod's. */
    public static Optional<Creature<?>> find(EntityType<?> type) {
        // This is a linear scan over every creature.
        for (Creature<?> creature : ALL) {
            // Creatures whose holder is not bound yet are skipped, so their type is never read
            // before registration. A lookup that early finds nothing.
            if (creature.holder().isBound() && creature.type() == type) {
                return Optional.of(creature);
            }
        }
        return Optional.empty();
    }

    /** Registers the entity types, the spawn eggs and creature items, attributes and spawn rules. */
    public static void register(IEventBus modBus) {
        // Loading the items class queues its buckets and pellets on ITEMS before it is attached.
        CreatureItems.init();
        // Both registers must be attached while the mod is constructed, before the registry events
        // fire.
        ENTITIES.register(modBus);
        ITEMS.register(modBus);
        // These listeners run on the mod bus during setup, after the entity types exist.
        modBus.addListener(Creatures::attributes);
        modBus.addListener(Creatures::spawnPlacements);
    }

    private static void attributes(EntityAttributeCreationEvent event) {
        for (Creature<?> creature : ALL) {
            // Every creature gets attributes here, summons included. A living entity type with
            // none put cannot be created.
            event.put(creature.type(), creature.attributes().build());
        }
    }

    private static void spawnPlacements(RegisterSpawnPlacementsEvent event) {
        for (Creature<?> creature : ALL) {
            // Placements go in first. The depth and light conditions below are only read when a
            // spawn is checked.
            placement(event, creature);
        }
        // The blobfish lives deep: only 30 m of water or more, in the dark.
        SpawnConditions.set(BLOBFISH.type(), new SpawnConditions(Optional.of(new DepthBand(30, 320)), 0, 7));
    }

    /**
     * A creature is registered only if its kind is not SUMMONED.
     */
    private static <T extends Mob> void placement(RegisterSpawnPlacementsEvent event, Creature<T> creature) {
        // Summons never spawn on their own, so they get no placement.
        if (creature.kind() == Creature.Kind.SUMMONED) {
            return;
        }
        // REPLACE overwrites any placement registered earlier for the same type.
        event.register(creature.type(), creature.placement(), creature.heightmap(), creature.spawnRule(),
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    private Creatures() {
    }
}
