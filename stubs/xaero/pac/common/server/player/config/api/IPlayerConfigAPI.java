// Stand-in for Open Parties and Claims' player config API, for tests and the example host: setting and reading one player's options.
package xaero.pac.common.server.player.config.api;

/**
 * One player's config.
 */
public interface IPlayerConfigAPI {

    /**
     * Sets an option. Returns whether the value was accepted; a null value, or a value of
     * another type than the option's, is refused and leaves the option unchanged.
     */
    <T extends Comparable<T>> boolean tryToSet(IPlayerConfigOptionSpecAPI<T> option, T value);

    /** The option's value: the last value set, or the option's default. */
    <T extends Comparable<T>> T get(IPlayerConfigOptionSpecAPI<T> option);
}
