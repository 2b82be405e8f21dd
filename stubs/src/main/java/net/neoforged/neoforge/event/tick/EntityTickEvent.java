// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.EntityTickEvent: only what this project calls.
package net.neoforged.neoforge.event.tick;

public class EntityTickEvent {
    public static class Post {
    }
}
