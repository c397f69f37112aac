// Stand-in for Open Parties and Claims' player config manager API, for tests and the example host: per-player configs.
package xaero.pac.common.server.player.config.api;

import java.util.UUID;

/**
 * The per-player configs of one server.
 */
public interface IPlayerConfigManagerAPI {

    /** The player's config, or null for a null id. */
    IPlayerConfigAPI getLoadedConfig(UUID playerId);
}
