/*
 * Holds the server's nation settings as one mutable singleton that Gson reads from and writes back
 * to a JSON file in a rennelia folder under the given config root. load must run first: it sets
 * the path that save needs, swaps in the parsed copy, then saves so the file gains any keys it
 * lacked. The static helpers read whichever instance get currently returns, so after a reload they
 * reflect the new file.
 */
package com.rennelia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rennelia.RenneLia;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class NationsConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "rennelia-server.json";

    /**
     * Starts with the field defaults, so get works before load or when loading fails; load
     * replaces this object rather than updating it, so a caller keeping an older reference keeps
     * the old values.
     */
    private static NationsConfig instance = new NationsConfig();
    /**
     * Stays null until load runs, which makes save do nothing before then.
     */
    private static Path file;

    public static NationsConfig get() { return instance; }

    // ── Fields with inline defaults ───────────────────────────────────────────

    public Chat    chat    = new Chat();
    public Nations nations = new Nations();
    public Claims  claims  = new Claims();
    public War     war     = new War();

    // ── Sub-objects ───────────────────────────────────────────────────────────

    public static class Chat {
        public boolean showNationPrefix = true;
    }

    public static class Nations {
        public boolean allowNationCreation = true;
        public int maxNations = 0;
    }

    public static class Claims {
        public int     baseClaimsPerNation = 50;
        public int     claimsPerMember     = 10;
        /** -1 = no cap on top of the formula */
        public int     maxClaimsCap        = 500;
        public boolean restrictClaiming    = false;
    }

    public static class War {
        /** Values ≤ 0 yield a duration of 0 ms */
        public int maxDurationHours  = 168;
        /** Values ≤ 0 yield a duration of 0 ms */
        public int inactivityHours   = 72;
    }

    // ── I/O ───────────────────────────────────────────────────────────────────

    public static void load(Path configRoot) {
        Path dir = configRoot.resolve("rennelia");
        file = dir.resolve(FILE_NAME);
        try {
            Files.createDirectories(dir);
            if (Files.exists(file)) {
                try (BufferedReader r = Files.newBufferedReader(file)) {
                    NationsConfig loaded = GSON.fromJson(r, NationsConfig.class);
                    // Gson returns null for an empty file, and the current instance is kept in
                    // that case.
                    if (loaded != null) instance = loaded;
                }
            }
            save(); // write back to fill any newly added fields
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] Failed to load config: {}", e.getMessage());
        }
    }

    public static void save() {
        if (file == null) return;
        try {
            Files.writeString(file, GSON.toJson(instance));
        } catch (IOException e) {
            RenneLia.LOGGER.error("[RenneLia] Failed to save config: {}", e.getMessage());
        }
    }

    // ── Computed value ────────────────────────────────────────────────────────

    /**
     * Returns the maximum number of chunks a nation can hold given {@code memberCount} members,
     * clamped to {@code claims.maxClaimsCap} when that value is ≥ 0.
     */
    public static int calcMaxClaims(int memberCount) {
        Claims c     = get().claims;
        // With the defaults and 3 members this is 50 + 10 × 3 = 80; with 50 members the formula
        // gives 550, which the 500 cap below reduces to 500.
        int    limit = c.baseClaimsPerNation + c.claimsPerMember * memberCount;
        // A cap of -1 skips clamping, while a cap of 0 allows no claims at all.
        if (c.maxClaimsCap >= 0) limit = Math.min(limit, c.maxClaimsCap);
        return limit;
    }

    public static long warMaxDurationMs() {
        int h = get().war.maxDurationHours;
        // The long literal makes the product a long, so large hour counts don't wrap around as an
        // int; 168 hours gives 604,800,000 ms.
        return h <= 0 ? 0L : h * 3_600_000L;
    }

    public static long warInactivityMs() {
        int h = get().war.inactivityHours;
        return h <= 0 ? 0L : h * 3_600_000L;
    }
}
