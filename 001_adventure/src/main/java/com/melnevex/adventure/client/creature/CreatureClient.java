/*
 * Gives every creature in the Creatures library its client geometry and a renderer. register
 * subscribes two mod-bus listeners. layers reads each creature's geometry once and derives four
 * layer definitions from it: adult, baby, adult collar and baby collar. renderers registers one
 * CreatureRenderer per creature, passing the model constructor found in MODELS under the
 * creature's id, or plain CreatureModel when the id has no entry.
 */
package com.melnevex.adventure.client.creature;

import com.melnevex.adventure.client.creature.mob.BigFloppaModel;
import com.melnevex.adventure.client.creature.mob.BlobfishModel;
import com.melnevex.adventure.client.creature.mob.GazelleModel;
import com.melnevex.adventure.client.creature.mob.LeopardSealModel;
import com.melnevex.adventure.client.creature.mob.MeerkatModel;
import com.melnevex.adventure.creature.Creature;
import com.melnevex.adventure.creature.Creatures;

import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Client wiring for the {@link Creatures} library: model-layer registration and
 * one renderer per creature.
 */
public final class CreatureClient {

    /**
     * Per-creature model subclasses; creatures without one fall back to the plain
     * {@link CreatureModel}.
     */
    private static final Map<String, Function<ModelPart, CreatureModel>> MODELS = Map.of(
            "big_floppa", BigFloppaModel::new,
            "blobfish", BlobfishModel::new,
            "gazelle", GazelleModel::new,
            "leopard_seal", LeopardSealModel::new,
            "meerkat", MeerkatModel::new);

    /**
     * Both layer and renderer registration events are mod-bus events, so neither listener goes on
     * the game bus.
     */
    public static void register(IEventBus modBus) {
        modBus.addListener(CreatureClient::layers);
        modBus.addListener(CreatureClient::renderers);
    }

    private static void layers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        for (Creature<?> creature : Creatures.all()) {
            // One geometry read per creature serves all four layer defs.
            GeoModel geo = GeoModel.load(creature.id());
            // The body layer uses 0.0f and the collar layer reuses the same geometry at 0.3f; both
            // are built eagerly, and the suppliers below only hand back the captured objects.
            LayerDefinition body = geo.layer(0.0f);
            LayerDefinition collar = geo.layer(0.3f);
            event.registerLayerDefinition(CreatureLayers.adult(creature), () -> body);
            // Each baby layer is the matching adult definition with geo.baby() applied, computed
            // when the supplier is called rather than stored up front.
            event.registerLayerDefinition(CreatureLayers.baby(creature),
                    () -> body.apply(geo.baby()));
            event.registerLayerDefinition(CreatureLayers.adultCollar(creature), () -> collar);
            event.registerLayerDefinition(CreatureLayers.babyCollar(creature),
                    () -> collar.apply(geo.baby()));
        }
    }

    /**
     * Each creature is handed to the generic helper, because the loop variable's wildcard type
     * alone cannot tie the entity type to the renderer's type parameter.
     */
    private static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        for (Creature<?> creature : Creatures.all()) {
            renderer(event, creature);
        }
    }

    /**
     * Binding T here captures the wildcard, so that creature.type() and CreatureRenderer<> agree
     * on the same Mob subtype and the registration compiles without casts.
     */
    private static <T extends Mob>
            void renderer(EntityRenderersEvent.RegisterRenderers event, Creature<T> creature) {
        // The lookup is by id string: "gazelle" yields GazelleModel::new, while an id absent from
        // MODELS falls back to CreatureModel::new.
        Function<ModelPart, CreatureModel> models =
                MODELS.getOrDefault(creature.id(), CreatureModel::new);
        // The factory runs once per renderer context and receives the chosen model constructor, so
        // each creature's renderer builds its own model class.
        event.registerEntityRenderer(creature.type(),
                ctx -> new CreatureRenderer<>(ctx, creature, models));
    }

    private CreatureClient() {
    }
}
