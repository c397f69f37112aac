package com.rennelia;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Configuration centralisée du mod Nations.
 */
public class RenneLiaConfig {

    /**
     * Sections are opened with push and closed with pop, so each key lives under its section name
     * ("chat", "nations", "claims", "war") in the config file.
     */
    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    // ── Claims ────────────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.IntValue BASE_CLAIMS;
    public static final ForgeConfigSpec.IntValue CLAIMS_PER_MEMBER;
    /** Cap absolu de chunks par nation, -1 = illimité. */
    public static final ForgeConfigSpec.IntValue MAX_CLAIMS_CAP;

    // ── War ───────────────────────────────────────────────────────────────────
    /** Durée maximale d'une guerre en heures (0 = illimitée). */
    public static final ForgeConfigSpec.IntValue WAR_MAX_DURATION_HOURS;
    /** Délai d'inactivité avant arrêt auto de la guerre (heures, 0 = désactivé). */
    public static final ForgeConfigSpec.IntValue WAR_INACTIVITY_HOURS;

    // ── Chat ──────────────────────────────────────────────────────────────────
    /** Affiche [NationName] devant les messages de chat joueur. */
    public static final ForgeConfigSpec.BooleanValue SHOW_NATION_PREFIX;

    // ── Nations ───────────────────────────────────────────────────────────────
    public static final ForgeConfigSpec.BooleanValue ALLOW_NATION_CREATION;
    /** Nombre maximal de nations sur le serveur (0 = illimité). */
    public static final ForgeConfigSpec.IntValue MAX_NATIONS;

    // ── Claims restriction ────────────────────────────────────────────────────
    /** Si true, seuls les membres de la nation peuvent poser/casser des blocs dans leurs chunks. */
    public static final ForgeConfigSpec.BooleanValue RESTRICT_CLAIMING;

    static {
        BUILDER.push("chat");

        SHOW_NATION_PREFIX = BUILDER
            .define("showNationPrefix", true);

        BUILDER.pop();

        BUILDER.push("nations");

        ALLOW_NATION_CREATION = BUILDER
            .define("allowNationCreation", true);

        MAX_NATIONS = BUILDER
            .defineInRange("maxNations", 0, 0, Integer.MAX_VALUE);

        BUILDER.pop();

        BUILDER.push("claims");

        BASE_CLAIMS = BUILDER
            .defineInRange("baseClaimsPerNation", 50, 0, Integer.MAX_VALUE);

        CLAIMS_PER_MEMBER = BUILDER
            .defineInRange("claimsPerMember", 10, 0, Integer.MAX_VALUE);

        // The lower bound is -1 rather than 0 so the "no cap" value passes range validation.
        MAX_CLAIMS_CAP = BUILDER
            .defineInRange("maxClaimsCap", 500, -1, Integer.MAX_VALUE);

        RESTRICT_CLAIMING = BUILDER
            .define("restrictClaiming", false);

        BUILDER.pop();

        BUILDER.push("war");

        WAR_MAX_DURATION_HOURS = BUILDER
            .defineInRange("maxDurationHours", 168, 0, Integer.MAX_VALUE);

        WAR_INACTIVITY_HOURS = BUILDER
            .defineInRange("inactivityHours", 72, 0, Integer.MAX_VALUE);

        BUILDER.pop();

        // Built last, once every value is defined; a value defined after this call would not be
        // part of SPEC.
        SPEC = BUILDER.build();
    }

    // ── Convenience helpers ───────────────────────────────────────────────────

    public static int calcMaxClaims(int memberCount) {
        // Example: 50 base + 10 per member with 3 members gives 80, which the default cap of 500
        // leaves unchanged. A negative cap means no cap.
        int computed = BASE_CLAIMS.get() + CLAIMS_PER_MEMBER.get() * memberCount;
        int cap = MAX_CLAIMS_CAP.get();
        return cap < 0 ? computed : Math.min(computed, cap);
    }

    /**
     * Zero means no limit and maps to 0 ms. The cast to long comes before the multiply, so 168 h
     * gives 604,800,000 ms without int overflow.
     */
    public static long warMaxDurationMs() {
        int h = WAR_MAX_DURATION_HOURS.get();
        return h <= 0 ? 0L : (long) h * 3_600_000L;
    }

    /**
     * Same conversion as the war duration: zero turns the inactivity stop off.
     */
    public static long warInactivityMs() {
        int h = WAR_INACTIVITY_HOURS.get();
        return h <= 0 ? 0L : (long) h * 3_600_000L;
    }
}
