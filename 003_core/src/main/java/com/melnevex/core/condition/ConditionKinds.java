package com.melnevex.core.condition;

import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.NewRegistryEvent;
import net.neoforged.neoforge.registries.RegistryBuilder;

/**
 * The registry of {@link ConditionKind}s. Mods add kinds with
 * {@code DeferredRegister.create(ConditionKinds.KEY, modid)}.
 */
public final class ConditionKinds {

	public static final ResourceKey<Registry<ConditionKind>> KEY =
			ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("melnevex_core", "condition_kind"));

	/** Synced, so clients know every kind's stages, family and looks. */
	public static final Registry<ConditionKind> REGISTRY = new RegistryBuilder<>(KEY).sync(true).create();

	private ConditionKinds() {}

	/** Wires the registry into the mod-bus lifecycle. */
	public static void register(IEventBus modBus) {
		// The registry must be added in NewRegistryEvent before any DeferredRegister against KEY
		// can fill it.
		modBus.addListener((NewRegistryEvent event) -> event.register(REGISTRY));
	}

	/** The kind registered under {@code id}. */
	public static Optional<ConditionKind> get(Identifier id) {
		// Empty for an unregistered id, such as the game-test marker.
		return Optional.ofNullable(REGISTRY.getValue(id));
	}

	/** The id a kind is registered under. */
	public static Optional<Identifier> id(ConditionKind kind) {
		// Empty for a kind that was never registered.
		return Optional.ofNullable(REGISTRY.getKey(kind));
	}

	/** Whether conditions of this kind survive the holder's death; unknown kinds do not. */
	public static boolean keepsOnDeath(Identifier id) {
		return get(id).map(ConditionKind::keepOnDeath).orElse(false);
	}
}
