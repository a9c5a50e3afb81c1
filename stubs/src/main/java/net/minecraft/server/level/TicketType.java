// Stand-in for Minecraft in this project: why a chunk is kept loaded.
package net.minecraft.server.level;

public class TicketType {
    public static final TicketType PORTAL = new TicketType("portal");

    private final String name;

    public TicketType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
