/*
 * Declares the body's condition kinds on a deferred register. A static block queues nine banes and
 * two boons, and each one is built only when the register fires after register() attaches it to
 * the mod bus. A bane carries a stage count, accent colour, icon item, optional thermal resist
 * rule and numbered cure text keys, while a boon has one cure key and no resist. alarm maps a kind
 * and stage to a warning level by the id's path alone, and shortKey derives a translation key from
 * a kind's name key.
 */
package com.melnevex.environment.body;

import com.melnevex.core.condition.ConditionKind;
import com.melnevex.core.condition.ConditionKinds;
import com.melnevex.core.condition.Family;
import com.melnevex.core.condition.Polarity;
import com.melnevex.core.resist.ResistKind;
import com.melnevex.core.resist.ResistRule;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The body's conditions: the banes, each with its own resist rule and cures, and the two
 * acclimatisation boons.
 */
public final class BodyKinds {

    private BodyKinds() {}

    /**
     * The namespace matches the one in id(), so the registered entries share ids with the
     * constants below.
     */
    private static final DeferredRegister<ConditionKind> KINDS =
            DeferredRegister.create(ConditionKinds.KEY, "melnevex_environment");

    /**
     * Each path must equal a name passed to bane or boon and a case in alarm, or the lookups miss.
     */
    public static final Identifier HYPOXIA = id("hypoxia");
    public static final Identifier MOUNTAIN_SICKNESS = id("acute_mountain_sickness");
    public static final Identifier NARCOSIS = id("nitrogen_narcosis");
    public static final Identifier OXYGEN_TOXICITY = id("oxygen_toxicity");
    public static final Identifier DECOMPRESSION = id("decompression_sickness");
    public static final Identifier HYPOTHERMIA = id("hypothermia");
    public static final Identifier FROSTBITE = id("frostbite");
    public static final Identifier HEAT_EXHAUSTION = id("heat_exhaustion");
    public static final Identifier HEAT_STROKE = id("heat_stroke");
    /** Boons: acclimatisation to altitude and to heat. */
    public static final Identifier ALTITUDE_ACCLIMATISATION = id("altitude_acclimatisation");
    public static final Identifier HEAT_ACCLIMATISATION = id("heat_acclimatisation");

    /** All banes of the body, in display order. */
    public static final List<Identifier> BANES = List.of(
            HEAT_STROKE, HYPOTHERMIA, FROSTBITE, DECOMPRESSION, OXYGEN_TOXICITY, HYPOXIA,
            NARCOSIS, HEAT_EXHAUSTION, MOUNTAIN_SICKNESS);

    static final int COLD = 0xFF8FD3FF; // cold conditions speak ice blue
    static final int HOT = 0xFFFF6B2C; // heat speaks flame-orange
    static final int AIR = 0xFF5FB8FF; // altitude speaks sky
    static final int DEEP = 0xFFB78CFF; // pressure speaks violet
    static final int BOON = 0xFF9BE34A; // relief speaks green

    static {
        // Arguments are name, stages, colour, icon item id, resist rule and cure count. Hypoxia
        // gets three stages and cure keys ending .cure.1 and .cure.2.
        bane("hypoxia", 3, AIR, "melnevex_environment:altimeter", null, 2);
        bane("acute_mountain_sickness", 1, AIR, "melnevex_environment:altimeter", null, 2);
        bane("nitrogen_narcosis", 4, DEEP, "melnevex_environment:depth_gauge", null, 1);
        bane("oxygen_toxicity", 3, DEEP, "minecraft:glass_bottle", null, 2);
        bane("decompression_sickness", 4, DEEP, "melnevex_environment:depth_gauge", null, 3);
        // Only the cold and heat banes take a thermal resist rule. The pressure and altitude banes
        // pass null and keep the builder's default.
        bane("hypothermia", 3, COLD, "minecraft:snowball", ResistRule.of(ResistKind.THERMAL, 50), 3);
        bane("frostbite", 2, COLD, "minecraft:packed_ice", ResistRule.of(ResistKind.THERMAL, 80), 3);
        bane("heat_exhaustion", 1, HOT, "melnevex_environment:thermometer",
                ResistRule.unblockable(ResistKind.THERMAL), 4);
        bane("heat_stroke", 1, HOT, "minecraft:blaze_powder",
                ResistRule.unblockable(ResistKind.THERMAL), 2);
        // boons take no resist
        boon("altitude_acclimatisation", "melnevex_environment:altimeter");
        boon("heat_acclimatisation", "melnevex_environment:thermometer");
    }

    /**
     * The suppliers queued in the static block run only once the register is attached to the mod
     * bus here.
     */
    public static void register(IEventBus modBus) { KINDS.register(modBus); }

    /**
     * The supplier builds the kind at registration time, so every bane gets its own builder.
     */
    private static void bane(String name, int stages, int tint, String icon, ResistRule resist, int cures) {
        KINDS.register(name, () -> {
            ConditionKind.Builder b = ConditionKind.builder(Polarity.BANE, Family.ENVIRONMENT)
                    .stages(stages).accent(tint).item(Identifier.parse(icon));
            if (resist != null) b.resist(resist);
            for (int i = 1; i <= cures; i++) {
                // Example: frostbite with cures 3 adds keys ending .cure.1, .cure.2 and .cure.3
                // after its name key.
                b.cure(Component.translatable(ConditionKind.nameKey(id(name)) + ".cure." + i));
            }
            return b.build();
        });
    }

    private static void boon(String name, String icon) {
        // Boons always get exactly one cure key and no stage count.
        KINDS.register(name, () -> ConditionKind.builder(Polarity.BOON, Family.ENVIRONMENT)
                .accent(BOON).item(Identifier.parse(icon))
                .cure(Component.translatable(ConditionKind.nameKey(id(name)) + ".cure.1"))
                .build());
    }

    /** How loud a condition may be at a given stage:
     *  0 = none, 1 = a warning, 2 = the full alarm. */
    public static int alarm(Identifier kind, int stage) {
        // A negative stage is silent for every kind.
        if (stage < 0) {
            return 0;
        }
        // Only the path is compared, so the namespace is ignored. For example, narcosis at stage 2
        // gives 1 and at stage 3 gives 2. Heat exhaustion warns at stage 0 and sounds the full
        // alarm from stage 1. Heat stroke is always 2 and mountain sickness always 1. The boons
        // and unknown paths fall to 0.
        return switch (kind.getPath()) {
            case "hypoxia", "oxygen_toxicity" -> stage >= 2 ? 2 : 1;
            case "nitrogen_narcosis" -> stage >= 3 ? 2 : 1;
            case "decompression_sickness" -> stage >= 2 ? 2 : 1;
            case "heat_exhaustion" -> stage >= 1 ? 2 : 1;
            case "hypothermia", "frostbite" -> stage >= 2 ? 2 : 1;
            case "heat_stroke" -> 2;
            case "acute_mountain_sickness" -> 1;
            default -> 0;
        };
    }

    /** Translation key of the condition's short name. */
    public static String shortKey(Identifier kind) {
        // Appends .short to the same name key used for cure keys.
        return ConditionKind.nameKey(kind) + ".short";
    }

    static Identifier id(String path) { return Identifier.fromNamespaceAndPath("melnevex_environment", path); }
}
