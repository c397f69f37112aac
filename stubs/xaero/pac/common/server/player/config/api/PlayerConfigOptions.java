// Stand-in for Open Parties and Claims' player config options, for tests and the example host: the claims name and colour options.
package xaero.pac.common.server.player.config.api;

import java.util.Objects;

/**
 * The player config options.
 */
public final class PlayerConfigOptions {

    /** The name shown for the player's claims. */
    public static final Option<String> CLAIMS_NAME = new Option<>("claims.name", String.class, "");

    /** The colour of the player's claims, as 0xRRGGBB. */
    public static final Option<Integer> CLAIMS_COLOR = new Option<>("claims.color", Integer.class, 0xFFFFFF);

    private PlayerConfigOptions() {
    }

    /**
     * One option: its id, the type of its values and its default value.
     */
    public static final class Option<T extends Comparable<T>> implements IPlayerConfigOptionSpecAPI<T> {
        private final Class<T> type;
        private final T defaultValue;

        private Option(String id, Class<T> type, T defaultValue) {
            this.type = Objects.requireNonNull(type, "type");
            this.defaultValue = Objects.requireNonNull(defaultValue, "defaultValue");
        }

        public Class<T> getType() {
            return type;
        }

        public T getDefaultValue() {
            return defaultValue;
        }
    }
}
