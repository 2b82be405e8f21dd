/*
 * Plugin that JEI finds through its annotation. It registers three recipe categories, each using a
 * machine's item as its icon. It then supplies their recipes, adds many ingredient info pages, and
 * declares which machines act as catalysts. The RecipeType constants are the shared keys linking
 * each category's getRecipeType to the recipe and catalyst registrations. JEI calls
 * registerCategories before registerRecipes, so the types are already known when recipes are
 * added. The runtime reference is set and cleared by JEI's availability callbacks.
 */
package com.melnevex.tech.integration.jei;

import com.melnevex.core.CoreItems;
import com.melnevex.core.client.ui.UiContainerScreen;
import com.melnevex.core.nature.CoreNature;
import com.melnevex.tech.MelneVexTech;
import com.melnevex.tech.computer.ComputerContent;
import com.melnevex.tech.computer.client.TerminalScreen;
import com.melnevex.tech.computer.net.NetContent;
import com.melnevex.tech.computer.parts.PartsContent;
import com.melnevex.tech.computer.rack.RackContent;
import com.melnevex.tech.electricity.ElectricityContent;
import com.melnevex.tech.electronics.ElectronicsContent;
import com.melnevex.tech.electronics.MicrocontrollerItem;
import com.melnevex.tech.logistics.LogisticsContent;
import com.melnevex.tech.machine.FormingRecipe;
import com.melnevex.tech.machine.furnace.FactoryContent;
import com.melnevex.tech.reality.RealityContent;
import com.melnevex.tech.reality.WorldCoreItem;
import com.melnevex.tech.research.ResearchContent;
import com.melnevex.tech.steam.SteamContent;
import com.melnevex.tech.workshop.MachineWorkshopRecipe;

import java.util.Arrays;
import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.registries.DeferredItem;

/**
 * JEI integration for MelneVex Tech recipe categories, machine catalysts and item info pages.
 */
@JeiPlugin
public final class MelneVexJeiPlugin implements IModPlugin {
    /**
     * Forming recipes are passed to JEI as FormingRecipe objects directly, one per constant.
     */
    public static final RecipeType<FormingRecipe> FORMING =
            RecipeType.create("melnevex_tech", "forming", FormingRecipe.class);
    /**
     * Workshop recipes are real game recipes, so they are keyed as RecipeHolder values through the
     * holder-type factory.
     */
    public static final RecipeType<RecipeHolder<MachineWorkshopRecipe>> WORKSHOP =
            RecipeType.createRecipeHolderType(Identifier.fromNamespaceAndPath("melnevex_tech", "machine_workshop"));
    /**
     * Electronics Lab entries are the synthetic records built in ElectronicsLabJeiRecipe.
     */
    public static final RecipeType<ElectronicsLabJeiRecipe> ELECTRONICS_LAB =
            RecipeType.create("melnevex_tech", "electronics_lab", ElectronicsLabJeiRecipe.class);
    private static final Identifier UID = Identifier.fromNamespaceAndPath("melnevex_tech", "jei");
    /**
     * Holds JEI's runtime while it is available. It is null before onRuntimeAvailable and after
     * onRuntimeUnavailable.
     */
    private IJeiRuntime runtime;

    @Override
    public Identifier getPluginUid() {
        return UID;
    }

    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        // The GUI helper turns each machine's item into the small icon drawn on its category tab.
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        registration.addRecipeCategories(
                new FormerRecipeCategory(gui.createDrawableItemLike(MelneVexTech.COAL_METAL_FORMER.get())),
                new WorkshopRecipeCategory(gui.createDrawableItemLike(MelneVexTech.MACHINE_WORKSHOP.get())),
                new ElectronicsLabRecipeCategory(gui.createDrawableItemLike(ElectronicsContent.SMALL_ELECTRONICS_LAB.get())));
    }

    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        // Every FormingRecipe constant becomes one forming page entry.
        registration.addRecipes(FORMING, Arrays.asList(FormingRecipe.values()));
        // Workshop recipes are read from the recipes the client has received, filtered to the
        // workshop recipe type. The deprecated internal accessor is used, with its warning
        // suppressed.
        @SuppressWarnings("deprecation")
        List<RecipeHolder<MachineWorkshopRecipe>> recipes = Internal.getClientSyncedRecipes()
                .byType(MelneVexTech.WORKSHOP_RECIPE_TYPE.get()).stream()
                .toList();
        registration.addRecipes(WORKSHOP, recipes);
        registration.addRecipes(ELECTRONICS_LAB, ElectronicsLabJeiRecipe.all());
        // Each addIngredientInfo call attaches a translated info page to one item, shown when that
        // item is looked up in JEI.
        registration.addIngredientInfo(MelneVexTech.MACHINE_WORKSHOP.get(), Component.translatable("jei.melnevex_tech.workshop_info"));
        registration.addIngredientInfo(FactoryContent.ELECTRIC_FURNACE_1.get(), Component.translatable("jei.melnevex_tech.electric_furnace_info"));
        registration.addIngredientInfo(LogisticsContent.ITEM_PIPE_1.get(), Component.translatable("jei.melnevex_tech.item_pipe_info"));
        registration.addIngredientInfo(LogisticsContent.ITEM_TANK_1.get(), Component.translatable("jei.melnevex_tech.item_tank_info"));
        registration.addIngredientInfo(LogisticsContent.ITEM_CONTROLLER_1.get(), Component.translatable("jei.melnevex_tech.item_controller_info"));
        registration.addIngredientInfo(LogisticsContent.FLUID_TANK_1_ITEM.get(), Component.translatable("jei.melnevex_tech.fluid_tank_info"));
        registration.addIngredientInfo(LogisticsContent.FLUID_CONTROLLER_1_ITEM.get(), Component.translatable("jei.melnevex_tech.fluid_controller_info"));
        registration.addIngredientInfo(LogisticsContent.ASSEMBLER_1.get(), Component.translatable("jei.melnevex_tech.assembler_info"));
        registration.addIngredientInfo(RackContent.SERVER_RACK.get(), Component.translatable("jei.melnevex_tech.server_rack_info"));
        registration.addIngredientInfo(RackContent.VALVE_CHASSIS.get(), Component.translatable("jei.melnevex_tech.valve_chassis_info"));
        registration.addIngredientInfo(PartsContent.TRANSISTOR_CHASSIS.get(), Component.translatable("jei.melnevex_tech.transistor_chassis_info"));
        registration.addIngredientInfo(PartsContent.TRANSISTOR_CPU.get(), Component.translatable("jei.melnevex_tech.cpu_info"));
        // The same memory_info key is reused below for the 128K core memory.
        registration.addIngredientInfo(PartsContent.CORE_MEMORY_32K.get(), Component.translatable("jei.melnevex_tech.memory_info"));
        // All three microcontroller sizes share one info page text.
        for (MicrocontrollerItem chip : List.of(
                ElectronicsContent.MICROCONTROLLER_256B.get(),
                ElectronicsContent.MICROCONTROLLER_1K.get(),
                ElectronicsContent.MICROCONTROLLER_4K.get()))
            registration.addIngredientInfo(chip, Component.translatable("jei.melnevex_tech.microcontroller_info"));
        registration.addIngredientInfo(ElectronicsContent.LOGIC_BOARD.get(), Component.translatable("jei.melnevex_tech.logic_board_info"));
        registration.addIngredientInfo(ResearchContent.RESEARCH_LAB.get(), Component.translatable("jei.melnevex_tech.research_lab_info"));
        registration.addIngredientInfo(PartsContent.CHIPSET_CPU.get(), Component.translatable("jei.melnevex_tech.chipset_cpu_info"));
        registration.addIngredientInfo(PartsContent.MEMORY_MODULE_256K.get(), Component.translatable("jei.melnevex_tech.memory_module_256k_info"));
        registration.addIngredientInfo(PartsContent.NETWORK_CARD.get(), Component.translatable("jei.melnevex_tech.network_card_info"));
        registration.addIngredientInfo(PartsContent.CORE_MEMORY_128K.get(), Component.translatable("jei.melnevex_tech.memory_info"));
        registration.addIngredientInfo(NetContent.ROUTER.get(), Component.translatable("jei.melnevex_tech.router_info"));
        registration.addIngredientInfo(NetContent.EXCHANGE.get(), Component.translatable("jei.melnevex_tech.exchange_info"));
        registration.addIngredientInfo(RackContent.CONSOLE.get(), Component.translatable("jei.melnevex_tech.console_info"));
        registration.addIngredientInfo(RackContent.VACUUM_TUBE.get(), Component.translatable("jei.melnevex_tech.vacuum_tube_info"));
        registration.addIngredientInfo(SteamContent.FLUID_PIPE_1.get(), Component.translatable("jei.melnevex_tech.fluid_pipe_info"));
        registration.addIngredientInfo(SteamContent.WATER_PUMP_1.get(), Component.translatable("jei.melnevex_tech.water_pump_info"));
        registration.addIngredientInfo(SteamContent.BOILER_1.get(), Component.translatable("jei.melnevex_tech.boiler_info"));
        registration.addIngredientInfo(SteamContent.STEAM_TURBINE_1.get(), Component.translatable("jei.melnevex_tech.steam_turbine_info"));
        registration.addIngredientInfo(ElectricityContent.BATTERY_BANK_1_ITEM.get(), Component.translatable("jei.melnevex_tech.battery_bank_info"));
        registration.addIngredientInfo(RealityContent.MATTER_PRINTER_ITEM.get(), Component.translatable("jei.melnevex_tech.matter_printer_info"));
        registration.addIngredientInfo(RealityContent.ZONE_PROJECTOR_ITEM.get(), Component.translatable("jei.melnevex_tech.zone_projector_info"));
        registration.addIngredientInfo(RealityContent.DIMENSION_CREATOR_ITEM.get(), Component.translatable("jei.melnevex_tech.dimension_creator_info"));
        registration.addIngredientInfo(RealityContent.GATEWAY_ITEM.get(), Component.translatable("jei.melnevex_tech.gateway_info"));
        // Every world core variant in the list gets the same info text.
        for (DeferredItem<WorldCoreItem> core : RealityContent.WORLD_CORES)
            registration.addIngredientInfo(core.get(), Component.translatable("jei.melnevex_tech.world_core_info"));
        registration.addIngredientInfo(ComputerContent.NETWORK_PROBE.get(), Component.translatable("jei.melnevex_tech.network_probe_info"));
        registration.addIngredientInfo(ComputerContent.DATA_CABLE_1.get(), Component.translatable("jei.melnevex_tech.data_cable_info"));
        registration.addIngredientInfo(CoreItems.COPPER_WIRE.get(), Component.translatable("jei.melnevex_tech.copper_wire_info"));
        registration.addIngredientInfo(CoreNature.RAW_LATEX.get(), Component.translatable("jei.melnevex_tech.raw_latex_info"));
        registration.addIngredientInfo(CoreNature.RUBBER.get(), Component.translatable("jei.melnevex_tech.rubber_info"));
        // The etched circuit board is given the gate-library info key, not one named after the
        // board.
        registration.addIngredientInfo(ElectronicsContent.ETCHED_CIRCUIT_BOARD.get(), Component.translatable("jei.melnevex_tech.gate_library_info"));
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Reports the terminal's full screen as an extra area, so JEI treats the whole screen as
        // occupied while the terminal is open.
        registration.addGuiContainerHandler(TerminalScreen.class, new IGuiContainerHandler<TerminalScreen>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(TerminalScreen screen) {
                return List.of(new Rect2i(0, 0, screen.width, screen.height));
            }
        });
        // The generic handler covers every UiContainerScreen subclass and lets each screen report
        // its own areas through extraAreas().
        registration.addGenericGuiContainerHandler(UiContainerScreen.class, new IGuiContainerHandler<UiContainerScreen<?>>() {
            @Override public List<Rect2i> getGuiExtraAreas(UiContainerScreen<?> screen) { return screen.extraAreas(); }
        });
    }

    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Each catalyst call lists a machine's item on a category so JEI shows where those recipes
        // are made.
        registration.addRecipeCatalyst(MelneVexTech.COAL_METAL_FORMER.get(), FORMING);
        registration.addRecipeCatalyst(MelneVexTech.MACHINE_WORKSHOP.get(), WORKSHOP);
        registration.addRecipeCatalyst(ElectronicsContent.SMALL_ELECTRONICS_LAB.get(), ELECTRONICS_LAB);
        // The electric furnace is added as a catalyst for vanilla smelting, beside JEI's own
        // furnace entries.
        registration.addRecipeCatalyst(FactoryContent.ELECTRIC_FURNACE_1.get(), RecipeTypes.SMELTING);
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public void onRuntimeUnavailable() {
        this.runtime = null;
    }
}
