// Stand-in for NeoForge's net.neoforged.neoforge.registries.datamaps.DataMapType: only what this project calls.
package net.neoforged.neoforge.registries.datamaps;

public class DataMapType<T, U> {
}
