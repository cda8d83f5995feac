// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.TicketType, as the mod uses it: a kind of chunk-loading ticket. Not the real class.
package net.minecraft.server.level;

import java.util.Comparator;
import net.minecraft.core.BlockPos;

public class TicketType<T> {
    public static final TicketType<BlockPos> f_9447_ = m_9465_("portal", BlockPos::compareTo, 300);
    public static final TicketType<Integer> f_9448_ = m_9465_("post_teleport", Integer::compareTo, 5);
    private final String name;
    private final Comparator<T> comparator;
    private final long timeout;
    private TicketType(String name, Comparator<T> comparator, long timeout) { this.name = name; this.comparator = comparator; this.timeout = timeout; }
    public static <T> TicketType<T> m_9465_(String name, Comparator<T> comparator, int lifespan) { return new TicketType<>(name, comparator, lifespan); }
    @Override public String toString() { return name; }
}
