/*
 * Registers the server rack and console blocks, their items, block entities and menus in the
 * melnevex_tech namespace, then hooks capability and creative-tab listeners onto the mod event
 * bus. The static deferred registers are filled while the class initializes, and the constructor
 * attaches them to the bus so the entries are built during registration. Suppliers that call get()
 * on another holder run only at that point, after the blocks they refer to exist.
 */
package com.melnevex.tech.computer.rack;

import com.melnevex.core.CoreCreativeTabs;
import com.melnevex.tech.computer.TerminalMenu;
import com.melnevex.tech.computer.bus.DeviceCapabilities;
import com.melnevex.tech.electricity.ElectricityCapabilities;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("melnevex_tech")
public final class RackContent {
  public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("melnevex_tech");
  public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("melnevex_tech");
  public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
      DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "melnevex_tech");
  public static final DeferredRegister<MenuType<?>> MENUS =
      DeferredRegister.create(Registries.MENU, "melnevex_tech");

  /**
   * The rack glows at level 6 while its BAY state is ON and is dark otherwise;
   * ServerRackBlockEntity.showLights switches that state from the bays' lights each tick, so light
   * follows the chassis being online.
   */
  public static final DeferredBlock<ServerRackBlock> SERVER_RACK =
      BLOCKS.registerBlock("server_rack", ServerRackBlock::new,
          () -> BlockBehaviour.Properties.of().strength(3.0F).requiresCorrectToolForDrops()
              .sound(SoundType.METAL).noOcclusion()
              .lightLevel(s -> s.getValue(ServerRackBlock.BAY)
                  == ServerRackBlock.Bay.ON ? 6 : 0));
  public static final DeferredItem<BlockItem> SERVER_RACK_ITEM =
      ITEMS.registerSimpleBlockItem(SERVER_RACK);
  public static final DeferredBlock<ConsoleBlock> CONSOLE =
      BLOCKS.registerBlock("console", ConsoleBlock::new,
          () -> BlockBehaviour.Properties.of().strength(2.5F).requiresCorrectToolForDrops()
              .sound(SoundType.METAL).lightLevel(s -> 4));
  public static final DeferredItem<BlockItem> CONSOLE_ITEM =
      ITEMS.registerSimpleBlockItem(CONSOLE);
  /**
   * Stacks to one, matching the rack's slots, which hold a single item each.
   */
  public static final DeferredItem<ChassisItem> VALVE_CHASSIS = ITEMS.registerItem("valve_chassis",
      p -> ChassisItem.builtIn(p, 4, 500_000, 32_000, 32_768, 8_000L, 4_000L),
      () -> new Item.Properties().stacksTo(1));
  public static final DeferredItem<Item> VACUUM_TUBE = ITEMS.registerSimpleItem("vacuum_tube");

  /**
   * SERVER_RACK.get() sits inside the supplier so it runs only once the block is registered; the
   * type is valid for that block alone.
   */
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ServerRackBlockEntity>> RACK_ENTITY =
      BLOCK_ENTITIES.register("server_rack", () -> new BlockEntityType<>(ServerRackBlockEntity::new,
          new Block[] {SERVER_RACK.get()}));
  public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ConsoleBlockEntity>>
      CONSOLE_ENTITY = BLOCK_ENTITIES.register("console",
          () -> new BlockEntityType<>(ConsoleBlockEntity::new, new Block[] {CONSOLE.get()}));
  public static final DeferredHolder<MenuType<?>, MenuType<ServerRackMenu>> RACK_MENU =
      MENUS.register("server_rack", () -> IMenuTypeExtension.create(ServerRackMenu::new));
  /**
   * The factory reads CONSOLE_MENU from inside its own initializer; this works because the lambda
   * only runs when a menu is opened, long after the holder is assigned.
   */
  public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> CONSOLE_MENU =
      MENUS.register("console", () -> IMenuTypeExtension.create((id, inv, buf) ->
          new TerminalMenu(RackContent.CONSOLE_MENU.get(), id, inv, buf)));

  /**
   * Each register must be attached here, or its entries are never created and every get() on them
   * fails.
   */
  public RackContent(IEventBus bus) {
    BLOCKS.register(bus);
    ITEMS.register(bus);
    BLOCK_ENTITIES.register(bus);
    MENUS.register(bus);
    bus.addListener(RackContent::capabilities);
    bus.addListener(RackContent::creative);
  }

  private static void capabilities(RegisterCapabilitiesEvent event) {
    // The rack's powerTerminal returns itself only for its back face and null for any other side,
    // so cables connect only behind it.
    event.registerBlockEntity(ElectricityCapabilities.NODE, RACK_ENTITY.get(),
        (be, side) -> be.powerTerminal(side));
    // The rack exposes the same device on every side, including a null side.
    event.registerBlockEntity(DeviceCapabilities.DEVICE, RACK_ENTITY.get(),
        (be, side) -> be.device);
    event.registerBlockEntity(ElectricityCapabilities.NODE, CONSOLE_ENTITY.get(),
        (be, side) -> be.powerTerminal(side));
  }

  private static void creative(BuildCreativeModeTabContentsEvent event) {
    // Other tabs return early, so the four items show only in the Melnevex tab, in the order
    // accepted below.
    if (event.getTabKey() != CoreCreativeTabs.MELNEVEX.getKey()) {
      return;
    }
    event.accept(SERVER_RACK_ITEM);
    event.accept(VALVE_CHASSIS);
    event.accept(CONSOLE_ITEM);
    event.accept(VACUUM_TUBE);
  }
}
