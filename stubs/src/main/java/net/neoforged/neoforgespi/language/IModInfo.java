// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModInfo: a mod's metadata from its neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The mod's version; prints as the version text of the mods file. */
    Version getVersion();

    record Version(String text) {
        @Override
        public String toString() {
            return text;
        }
    }
}
