// Stand-in for Open Parties and Claims' server party API, for tests and the example host: one party's members and ranks.
package xaero.pac.common.server.parties.party.api;

import java.util.UUID;

import xaero.pac.common.parties.party.member.PartyMemberRank;
import xaero.pac.common.parties.party.member.api.IPartyMemberAPI;

/**
 * One party on the server.
 */
public interface IServerPartyAPI {

    /** The member with this id, or null when the player is not a member of this party. */
    IPartyMemberAPI getMemberInfo(UUID memberId);

    /**
     * Adds a member with the given rank and name. Returns the new member, or null when nothing
     * was added (the player already belongs to a party, or this party has been disbanded).
     */
    IPartyMemberAPI addMember(UUID memberId, PartyMemberRank rank, String name);

    /** Removes a member. The owner cannot be removed. Returns whether a member was removed. */
    boolean removeMember(UUID memberId);

    /** Sets the rank of a member of this party. Returns whether the rank was set. */
    boolean setRank(IPartyMemberAPI member, PartyMemberRank rank);
}
