// Stand-in for Open Parties and Claims' player config option API, for tests and the example host: names one option of a value type.
package xaero.pac.common.server.player.config.api;

/**
 * One player config option holding values of type {@code T}. The options are the constants of
 * {@link PlayerConfigOptions}.
 */
public interface IPlayerConfigOptionSpecAPI<T extends Comparable<T>> {
}
