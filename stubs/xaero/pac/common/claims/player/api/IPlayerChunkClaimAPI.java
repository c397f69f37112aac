// Stand-in for Open Parties and Claims' chunk claim API, for tests and the example host: the owner of a claimed chunk.
package xaero.pac.common.claims.player.api;

import java.util.UUID;

/**
 * The claim on one chunk.
 */
public interface IPlayerChunkClaimAPI {

    /** The player who owns the claim. */
    UUID getPlayerId();
}
