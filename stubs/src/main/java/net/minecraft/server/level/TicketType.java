// Stand-in for Minecraft in this project: why a chunk is kept loaded.
package net.minecraft.server.level;

public class TicketType {
    public static final TicketType PORTAL = new TicketType("portal", 300L);

    private final String name;
    private final long timeout;

    /** A ticket of this type keeps its chunks loaded for the timeout in ticks. */
    public TicketType(String name, long timeout) {
        this.name = name;
        this.timeout = timeout;
    }

    public long timeout() {
        return timeout;
    }

    @Override
    public String toString() {
        return name;
    }
}
