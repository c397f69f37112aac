// Stand-in for NeoForge's IPayloadContext: the player a payload came from (on the server) or the client's player.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

import java.util.concurrent.CompletableFuture;

public interface IPayloadContext {
    Player player();

    /** Runs the work on the main thread; the stand-in network already delivers on it, so at once. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
