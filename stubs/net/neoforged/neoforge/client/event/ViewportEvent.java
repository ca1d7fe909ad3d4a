// Stand-in for the loader's ViewportEvent, not the real class.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class ViewportEvent {
    /**
     * No colour getters or setters, unlike the host's.
     */
    public static class ComputeFogColor extends Event {
    }
}
