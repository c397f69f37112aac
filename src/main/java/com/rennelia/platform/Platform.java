package com.rennelia.platform;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Platform abstraction layer.
 *
 * All loader-specific concerns are expressed as methods on this interface so
 * that common code never imports net.neoforged.* or net.fabricmc.* directly.
 */
public interface Platform {
    // ── permission ────────────────────────────────────────────────────────────

    record Permission(String node) {}

    /**
     * Interface fields are implicitly public static final, so these nodes are shared constants
     * that every implementation checks against.
     */
    static final Permission CREATE_NATION = new Permission("rennelia.create_nation");
    static final Permission CLAIM = new Permission("rennelia.claim");

    // Platform implementations must override this
    boolean isModLoaded(String modId);

    /** Check a permission for a server player with an operator fallback. */
    boolean hasPermission(ServerPlayer player, Permission permission, boolean opFallback);

    /** Send a packet from the server to one player. */
    void sendToPlayer(ServerPlayer player, CustomPacketPayload payload);

    /** Send a packet from the server to every connected player. */
    void sendToAll(MinecraftServer server, CustomPacketPayload payload);

    /** Send a packet from a client to the server. */
    void sendToServer(CustomPacketPayload payload);

    // ── singleton accessor ────────────────────────────────────────────────────

    static Platform get() {
        return Holder.get();
    }

    /**
     * Holds the single Platform for the process. Each loader entry point must call set before
     * anything calls get.
     */
    final class Holder {
        private static Platform instance;

        /** Initialised by each loader's entry point before any other method is called. */
        public static void set(Platform platform) {
            // A later call replaces the earlier instance without any check.
            instance = platform;
        }

        public static Platform get() {
            // Any use before the loader has called set fails here, instead of later with a
            // NullPointerException.
            if (instance == null)
                throw new IllegalStateException("Platform not initialised");
            return instance;
        }
    }
}
