// Stand-in for Open Parties and Claims' party member API, for tests and the example host: a member of a party.
package xaero.pac.common.parties.party.member.api;

/**
 * One member of a party. The stand-in's implementation, {@code OpenPACServerAPI.Member}, exposes
 * the member's id, rank and name.
 */
public interface IPartyMemberAPI {
}
