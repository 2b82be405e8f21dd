// Stand-in for NeoForge's net.neoforged.neoforge.common.TranslatableEnum: only what this project calls.
package net.neoforged.neoforge.common;

public interface TranslatableEnum {
    net.minecraft.network.chat.Component getTranslatedName();
}
