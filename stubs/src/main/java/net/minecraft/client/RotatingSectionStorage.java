// Stand-in for Minecraft's net.minecraft.client.RotatingSectionStorage: only what this project calls.
package net.minecraft.client;

public class RotatingSectionStorage<T> implements Iterable<T> {
    private final java.util.List<T> sections = new java.util.ArrayList<>();

    @Override
    public java.util.Iterator<T> iterator() {
        return sections.iterator();
    }
}
