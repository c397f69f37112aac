// Stand-in for Open Parties and Claims' party member rank, for tests and the example host: the ranks a party member can hold.
package xaero.pac.common.parties.party.member;

/**
 * A party member's rank, from lowest to highest.
 */
public enum PartyMemberRank {
    MEMBER,
    MODERATOR,
    ADMIN
}
