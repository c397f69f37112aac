// Stand-in for Open Parties and Claims' party manager API, for tests and the example host: parties by owner and member.
package xaero.pac.common.server.parties.party.api;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * The parties of one server. A player owns at most one party and is a member of at most one.
 */
public interface IPartyManagerAPI {

    boolean partyExistsForOwner(UUID ownerId);

    /**
     * Creates a party owned by the player, who becomes its first member. Returns null when the
     * player already owns or belongs to a party.
     */
    IServerPartyAPI createPartyForOwner(Player owner);

    /** The party the player owns, or null. */
    IServerPartyAPI getPartyByOwner(UUID ownerId);

    /** The party the player is a member of (owners are members of their own party), or null. */
    IServerPartyAPI getPartyByMember(UUID memberId);

    /** Disbands the party the player owns, if any; all its members leave it. */
    void removePartyByOwner(UUID ownerId);
}
