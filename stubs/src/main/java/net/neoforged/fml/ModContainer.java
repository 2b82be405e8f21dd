// Stand-in for FML's net.neoforged.fml.ModContainer: only what this project calls.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod: its metadata, its own event bus and what it registered with the loader. */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;

    public ModContainer(IModInfo modInfo, IEventBus eventBus) {
        this.modInfo = modInfo;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
    }

    @Override
    public String toString() {
        return "ModContainer[" + getModId() + "]";
    }
}
