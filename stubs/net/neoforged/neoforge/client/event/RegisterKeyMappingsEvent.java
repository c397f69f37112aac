// Stand-in for NeoForge's RegisterKeyMappingsEvent: a registered key mapping starts taking presses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    public void register(KeyMapping key) { KeyMapping.bind(key); }
}
