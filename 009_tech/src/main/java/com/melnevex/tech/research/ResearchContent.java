/*
 * Registers the lab's block, item, block entity type and menu, and hooks the lab into power, the
 * creative tab and blueprint checks. The mod constructor attaches the deferred registers and
 * mod-bus listeners. It then points blueprint knowledge at the overworld's research ledger.
 * Finally it adds a game-bus login listener that credits digital_logic once to players whose gate
 * library already holds a one-input NOT gate.
 */
package com.melnevex.tech.research;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.electricity.ElectricityCapabilities;
import com.melnevex.tech.electronics.BlueprintKnowledge;
import com.melnevex.tech.electronics.GateDefinition;
import com.melnevex.tech.electronics.GateLibrary;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the research lab and wires it in: a power capability on the lab, the lab item in the
 * creative tab, blueprint knowledge read from the research ledger, and a one-time migration for
 * players who already built gates.
 */
@Mod("melnevex_tech")
public final class ResearchContent {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, "melnevex_tech");

    /**
     * The lab gives light level 6 whenever its ONLINE state property is true, so the lab block's
     * states must carry that terminal property.
     */
    public static final DeferredBlock<ResearchLabBlock> RESEARCH_LAB = BLOCKS.registerBlock("research_lab",
            ResearchLabBlock::new,
            () -> BlockBehaviour.Properties.of().strength(3.0f).requiresCorrectToolForDrops()
                    .sound(SoundType.METAL).lightLevel(s -> s.getValue(TerminalBlock.ONLINE) ? 6 : 0));
    public static final DeferredItem<BlockItem> RESEARCH_LAB_ITEM = ITEMS.registerSimpleBlockItem(RESEARCH_LAB);
    /**
     * The block is fetched inside the supplier, so it is read only when the type is built during
     * registration.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResearchLabBlockEntity>> LAB_ENTITY =
            BLOCK_ENTITIES.register("research_lab",
                    () -> new BlockEntityType<>(ResearchLabBlockEntity::new, RESEARCH_LAB.get()));
    /**
     * The factory reads LAB_MENU again inside its lambda; this works because the lambda runs only
     * when a menu is opened, after registration.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> LAB_MENU = MENUS.register("research_lab",
            () -> IMenuTypeExtension.create((id, inv, buf) -> new TerminalMenu(ResearchContent.LAB_MENU.get(), id, inv, buf)));

    /**
     * Registers and the capability and creative-tab listeners go on the mod bus. The login
     * migration goes on NeoForge.EVENT_BUS, because player login is a game event.
     */
    public ResearchContent(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITIES.register(bus);
        MENUS.register(bus);
        bus.addListener(ResearchContent::capabilities);
        bus.addListener(ResearchContent::creative);
        // blueprint knowledge comes from the server's research ledger
        BlueprintKnowledge.setResearch((player, id) -> player instanceof ServerPlayer sp
                && ResearchLedger.of(sp.level().getServer()).done(sp.getUUID(), id));
        NeoForge.EVENT_BUS.addListener(ResearchContent::migrate);
    }

    /**
     * Exposes the lab as an electricity node by asking the block entity for its power terminal on
     * the queried side.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(ElectricityCapabilities.NODE, LAB_ENTITY.get(),
                (be, side) -> be.powerTerminal(side));
    }

    private static void creative(BuildCreativeModeTabContentsEvent event) {
        // Only the MELNEVEX tab receives the lab item.
        if (event.getTabKey() == CoreCreativeTabs.MELNEVEX.getKey()) event.accept(RESEARCH_LAB_ITEM);
    }

    /** Once per player, on login: a gate library that already holds a one-input NOT gate grants
     *  digital_logic. */
    private static void migrate(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        var ledger = ResearchLedger.of(player.level().getServer());
        // migrateOnce sets the flag before the scan, so a player with no NOT gate is not checked
        // again on later logins.
        if (!ledger.migrateOnce(player.getUUID())) return;
        for (GateDefinition gate : GateLibrary.read(player)) {
            // Both the single input and the NOT label must match; a NOT-labelled gate with any
            // other input count is skipped.
            if (gate.inputCount() == 1 && "NOT".equals(gate.label())) {
                // grant returns false when digital_logic was already done, so those players get no
                // message.
                if (ledger.grant(player.getUUID(), "digital_logic")) {
                    player.sendSystemMessage(Component.translatable("message.melnevex_tech.research.migrated"));
                }
                // The scan stops at the first matching gate whether or not anything was granted.
                return;
            }
        }
    }
}
