package com.rennelia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loader-independent core of the mod: the shared logger and the common init step.
 */
public class RenneLia {
    public static final Logger LOGGER = LoggerFactory.getLogger("RenneLia");

    /** Called by the loader entry point once the config has been loaded. */
    public static void init() {
        LOGGER.info("[RenneLia] Initialising");
    }
}
