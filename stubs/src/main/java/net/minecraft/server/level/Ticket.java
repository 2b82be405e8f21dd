// Stand-in for Minecraft's net.minecraft.server.level.Ticket: only what this project calls.
package net.minecraft.server.level;

/** One chunk ticket: its type. */
public class Ticket {
    /**
     * The game's ticket also carries a level; this one keeps only its type.
     */
    private final TicketType type;

    public Ticket(TicketType type) {
        this.type = type;
    }

    public TicketType getType() {
        return type;
    }
}
