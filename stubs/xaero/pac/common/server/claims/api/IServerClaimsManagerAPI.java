// Stand-in for Open Parties and Claims' server claims manager API, for tests and the example host: chunk claims and their owners.
package xaero.pac.common.server.claims.api;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;

/**
 * The chunk claims of one server.
 */
public interface IServerClaimsManagerAPI {

    /** Whether claim data exists for the player (it does once the player has claimed a chunk). */
    boolean hasPlayerInfo(UUID playerId);

    /** The player's claim data, or null when there is none. */
    IServerPlayerClaimInfoAPI getPlayerInfo(UUID playerId);

    /** How many chunks the player may claim. */
    int getPlayerBaseClaimLimit(UUID playerId);

    /** The claim on a chunk, or null when the chunk is unclaimed. */
    IPlayerChunkClaimAPI get(ResourceLocation dimension, int chunkX, int chunkZ);
}
