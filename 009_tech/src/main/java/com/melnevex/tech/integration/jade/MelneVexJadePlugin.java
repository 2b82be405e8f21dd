/*
 * Registers the mod's Jade providers in two halves: register binds each server-data provider to
 * the block entity classes it reads, and registerClient binds each tooltip component to the block
 * classes it draws for. Each server provider shares a UID with its client component. Each power
 * machine appears in both methods, once by its block entity and once by its block, so a new
 * machine needs a line in each. The network pair is bound to the base classes, so it runs
 * alongside the machine providers on the same blocks.
 */
package com.melnevex.tech.integration.jade;

import com.melnevex.tech.computer.TerminalBlock;
import com.melnevex.tech.computer.TerminalBlockEntity;
import com.melnevex.tech.electricity.BatteryBankBlock;
import com.melnevex.tech.electricity.BatteryBankBlockEntity;
import com.melnevex.tech.electricity.CoalGeneratorBlock;
import com.melnevex.tech.electricity.CoalGeneratorBlockEntity;
import com.melnevex.tech.electronics.ElectronicsFrameBlock;
import com.melnevex.tech.electronics.ElectronicsFrameBlockEntity;
import com.melnevex.tech.electronics.SmallElectronicsLabBlock;
import com.melnevex.tech.electronics.SmallElectronicsLabBlockEntity;
import com.melnevex.tech.machine.CoalMetalFormerBlock;
import com.melnevex.tech.machine.CoalMetalFormerBlockEntity;
import com.melnevex.tech.workshop.MachineWorkshopBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/**
 * The single Jade extension point. {@code registerClient} binds each view component to a block,
 * {@code register} binds each server-data provider to a block entity class.
 */
@WailaPlugin("melnevex_tech")
public final class MelneVexJadePlugin implements IWailaPlugin
{
    @Override
    public void register(IWailaCommonRegistration registration)
    {
        // Each of these classes must implement MachinePowerInfo for data to be sent, because
        // MachinePowerDataProvider silently skips any other block entity.
        registration.registerBlockDataProvider(MachinePowerDataProvider.INSTANCE, CoalGeneratorBlockEntity.class);
        registration.registerBlockDataProvider(MachinePowerDataProvider.INSTANCE, BatteryBankBlockEntity.class);
        registration.registerBlockDataProvider(MachinePowerDataProvider.INSTANCE, SmallElectronicsLabBlockEntity.class);
        registration.registerBlockDataProvider(MachinePowerDataProvider.INSTANCE, ElectronicsFrameBlockEntity.class);
        registration.registerBlockDataProvider(MachinePowerDataProvider.INSTANCE, TerminalBlockEntity.class);
        registration.registerBlockDataProvider(ManualMachineDataProvider.INSTANCE, CoalMetalFormerBlockEntity.class);
        // Network data is gathered for every block entity.
        registration.registerBlockDataProvider(NetworkDataProvider.INSTANCE, BlockEntity.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration)
    {
        // The block classes here mirror the block entity classes passed to
        // MachinePowerDataProvider in register. A block listed only here gets no power data, and
        // its tooltip shows no power lines.
        registration.registerBlockComponent(MachinePowerProvider.INSTANCE, CoalGeneratorBlock.class);
        registration.registerBlockComponent(MachinePowerProvider.INSTANCE, BatteryBankBlock.class);
        registration.registerBlockComponent(MachinePowerProvider.INSTANCE, SmallElectronicsLabBlock.class);
        registration.registerBlockComponent(MachinePowerProvider.INSTANCE, ElectronicsFrameBlock.class);
        registration.registerBlockComponent(MachinePowerProvider.INSTANCE, TerminalBlock.class);
        registration.registerBlockComponent(ManualMachineProvider.INSTANCE, CoalMetalFormerBlock.class);
        // No workshop block entity is registered in register, so ManualMachineProvider draws the
        // workshop's line from the block class alone.
        registration.registerBlockComponent(ManualMachineProvider.INSTANCE, MachineWorkshopBlock.class);
        // One provider for every block: devices, pipes and their neighbours.
        registration.registerBlockComponent(NetworkProvider.INSTANCE, Block.class);
    }
}
