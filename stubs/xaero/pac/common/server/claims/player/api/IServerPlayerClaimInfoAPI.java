// Stand-in for Open Parties and Claims' per-player claim info API, for tests and the example host: a player's claim count.
package xaero.pac.common.server.claims.player.api;

/**
 * One player's claim data.
 */
public interface IServerPlayerClaimInfoAPI {

    /** How many chunks the player has claimed, over all dimensions. */
    int getClaimCount();
}
