/*
 * Links each nation to an Open Parties and Claims party and to its claim settings, reaching that
 * mod's classes only through reflection. The private api() method looks up every class, method,
 * option constant and rank constant by name once and caches them in static fields. After that,
 * each public method follows the same path: check api(), get the per-server API object through
 * serverApi, then get the party manager, claims manager or player-config manager from it.
 * Reflection errors are logged and swallowed, or turned into a sentinel return value. No call
 * order is required, because every entry point resolves the API lazily on its first use.
 */
package com.rennelia.compat;

import com.rennelia.RenneLia;
import com.rennelia.nation.Nation;
import com.rennelia.nation.NationColorUtil;
import com.rennelia.nation.NationRole;
import com.rennelia.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Соединение мода с Open Parties and Claims (API: xaero.pac.*).
 *
 *   - каждая страна = одна OPAC-партия (лидер — владелец, состав — участники);
 *   - каждому участнику OPAC проставляется ранг MEMBER/MODERATOR/ADMIN;
 *   - имя/цвет клейма страны проставляем через CLAIMS_NAME/CLAIMS_COLOR.
 * Все рефлексивные вызовы завёрнуты в try/catch: при несовпадении сигнатур
 * API мод продолжит работать, просто без синхронизации с OPAC.
 */
public class OPACBridge {
    /**
     * Mod id given to the platform's loaded-mod check.
     */
    private static final String OPAC_MOD_ID = "openpartiesandclaims";
    /**
     * Null until the platform check first succeeds, then cached for the life of the class.
     */
    private static Boolean loaded;

    /**
     * Set as soon as the first resolution attempt starts, so the lookup runs at most once.
     */
    private static boolean apiResolved = false;
    /**
     * True when that single attempt threw; api() then reports false for every later call.
     */
    private static boolean apiBroken = false;

    // xaero API
    private static Method mApiGet;
    /**
     * These are instance methods, invoked on the object returned by serverApi for a given server.
     */
    private static Method mGetPartyManager;
    private static Method mGetClaimsManager;
    private static Method mGetPlayerConfigs;
    // партии (IPartyManagerAPI / IServerPartyAPI)
    private static Method mPartyExistsForOwner;
    private static Method mCreatePartyForOwner;
    private static Method mGetPartyByOwner;
    private static Method mGetPartyByMember;
    private static Method mRemovePartyByOwner;
    private static Method mGetMemberInfo;
    private static Method mAddMember;
    private static Method mRemoveMember;
    private static Method mSetRank;
    // клеймы (IServerClaimsManagerAPI / IPlayerChunkClaimAPI)
    private static Method mHasPlayerInfo;
    private static Method mGetPlayerInfo;
    private static Method mGetClaimCount;
    private static Method mGetBaseClaimLimit;
    private static Method mGetClaim;
    private static Method mGetPlayerId;
    // конфиг (IPlayerConfigManagerAPI / IPlayerConfigAPI)
    private static Method mGetLoadedConfig;
    private static Method mTryToSet;
    /**
     * Option-spec objects read from static fields; they are passed as the first argument to
     * tryToSet.
     */
    private static Object optClaimsName;
    private static Object optClaimsColor;
    // константы ранга PartyMemberRank
    private static Object rankMember, rankModerator, rankAdmin;

    /**
     * Returns whether the OPAC mod is present according to the platform layer.
     */
    public static boolean isLoaded() {
        if (loaded == null) {
            try {
                loaded = Platform.get().isModLoaded(OPAC_MOD_ID);
            } catch (Throwable t) {
                // The failure is not cached, so a later call asks the platform again.
                return false;
            }
        }
        return loaded;
    }

    /** Разрезолвить API рефлексией один раз. false — OPAC нет или его API не распознан. */
    private static boolean api() {
        // Checked before the cached flags, so without OPAC no reflection is ever attempted.
        if (!isLoaded()) return false;
        if (apiResolved) return !apiBroken;
        // Marked before the try so that a resolution that throws is still counted as done and
        // never repeated.
        apiResolved = true;
        try {
            Class<?> cApi = Class.forName("xaero.pac.common.server.api.OpenPACServerAPI");
            Class<?> cPartyMgr = Class.forName("xaero.pac.common.server.parties.party.api.IPartyManagerAPI");
            Class<?> cParty = Class.forName("xaero.pac.common.server.parties.party.api.IServerPartyAPI");
            Class<?> cMember = Class.forName("xaero.pac.common.parties.party.member.api.IPartyMemberAPI");
            Class<?> cRank = Class.forName("xaero.pac.common.parties.party.member.PartyMemberRank");
            Class<?> cClaimsMgr = Class.forName("xaero.pac.common.server.claims.api.IServerClaimsManagerAPI");
            Class<?> cClaim = Class.forName("xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI");
            Class<?> cCfgMgr = Class.forName("xaero.pac.common.server.player.config.api.IPlayerConfigManagerAPI");
            Class<?> cCfg = Class.forName("xaero.pac.common.server.player.config.api.IPlayerConfigAPI");
            Class<?> cOptSpec = Class.forName("xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI");
            Class<?> cOptions = Class.forName("xaero.pac.common.server.player.config.api.PlayerConfigOptions");
            Class<?> cPlayerInfo = Class.forName("xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI");

            // get is static and takes the server; the three getters after it are called on its
            // result.
            mApiGet = cApi.getMethod("get", MinecraftServer.class);
            mGetPartyManager = cApi.getMethod("getPartyManager");
            mGetClaimsManager = cApi.getMethod("getServerClaimsManager");
            mGetPlayerConfigs = cApi.getMethod("getPlayerConfigs");

            mPartyExistsForOwner = cPartyMgr.getMethod("partyExistsForOwner", UUID.class);
            mCreatePartyForOwner = cPartyMgr.getMethod("createPartyForOwner", Player.class);
            mGetPartyByOwner = cPartyMgr.getMethod("getPartyByOwner", UUID.class);
            mGetPartyByMember = cPartyMgr.getMethod("getPartyByMember", UUID.class);
            mRemovePartyByOwner = cPartyMgr.getMethod("removePartyByOwner", UUID.class);
            mGetMemberInfo = cParty.getMethod("getMemberInfo", UUID.class);
            // The rank parameter type is the reflected rank class, so the lookup matches the exact
            // declared signature.
            mAddMember = cParty.getMethod("addMember", UUID.class, cRank, String.class);
            mRemoveMember = cParty.getMethod("removeMember", UUID.class);
            mSetRank = cParty.getMethod("setRank", cMember, cRank);

            mHasPlayerInfo = cClaimsMgr.getMethod("hasPlayerInfo", UUID.class);
            mGetPlayerInfo = cClaimsMgr.getMethod("getPlayerInfo", UUID.class);
            mGetBaseClaimLimit = cClaimsMgr.getMethod("getPlayerBaseClaimLimit", UUID.class);
            mGetClaim = cClaimsMgr.getMethod("get", ResourceLocation.class, int.class, int.class);
            mGetClaimCount = cPlayerInfo.getMethod("getClaimCount");
            mGetPlayerId = cClaim.getMethod("getPlayerId");

            mGetLoadedConfig = cCfgMgr.getMethod("getLoadedConfig", UUID.class);
            // tryToSet is declared with a Comparable value; callers pass Strings for both the name
            // and the colour.
            mTryToSet = cCfg.getMethod("tryToSet", cOptSpec, Comparable.class);
            Field fName = cOptions.getField("CLAIMS_NAME");
            Field fColor = cOptions.getField("CLAIMS_COLOR");
            // Static fields, hence the null receiver.
            optClaimsName = fName.get(null);
            optClaimsColor = fColor.get(null);

            // Enum.valueOf throws if a constant name is absent; the catch below then disables the
            // whole integration.
            rankMember = Enum.valueOf(cRank.asSubclass(Enum.class), "MEMBER");
            rankModerator = Enum.valueOf(cRank.asSubclass(Enum.class), "MODERATOR");
            rankAdmin = Enum.valueOf(cRank.asSubclass(Enum.class), "ADMIN");

            RenneLia.LOGGER.info("[RenneLia] Open Parties and Claims integration enabled");
            return true;
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors, not only missing classes or methods,
            // so any mismatch leaves the mod running without OPAC sync.
            apiBroken = true;
            RenneLia.LOGGER.warn("[RenneLia] OPAC found but its API could not be read ({}); " +
                            "integration disabled", t.toString());
            return false;
        }
    }

    /**
     * Only valid after api() returned true, since mApiGet is null until resolution succeeds.
     */
    private static Object serverApi(MinecraftServer server) throws Exception {
        return mApiGet.invoke(null, server);
    }

    /** Создать OPAC-партию лидера, если её ещё нет. */
    public static void ensurePartyForLeader(ServerPlayer leader) {
        if (!api()) return;
        try {
            Object pm = mGetPartyManager.invoke(serverApi(leader.getServer()));
            // The Boolean cast unboxes the reflective result; a null result would throw and be
            // logged by the catch below.
            if (!(Boolean) mPartyExistsForOwner.invoke(pm, leader.getUUID())) {
                // Party creation takes the Player object rather than a UUID, which is why this
                // method needs the online leader.
                mCreatePartyForOwner.invoke(pm, leader);
                RenneLia.LOGGER.info("[RenneLia] Created OPAC party for {}",
                        leader.getName().getString());
            }
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] OPAC ensurePartyForLeader error: {}", e.getMessage());
        }
    }

    /** Добавить участника страны в OPAC-партию лидера с рангом роли. */
    public static void addMemberToParty(MinecraftServer server, UUID leaderUUID,
                                        UUID memberUUID, String memberName, NationRole role) {
        if (!api()) return;
        try {
            Object pm = mGetPartyManager.invoke(serverApi(server));
            // A null result is treated as the leader having no party yet.
            Object party = mGetPartyByOwner.invoke(pm, leaderUUID);
            if (party == null) {
                // партии лидера ещё нет — создаём, если лидер онлайн
                ServerPlayer leader = server.getPlayerList().getPlayer(leaderUUID);
                // If the leader is offline nothing is created and the member is not added; a later
                // call has to repeat the sync.
                if (leader == null) return;
                party = mCreatePartyForOwner.invoke(pm, leader);
            }
            // Guards against adding a duplicate entry when the sync runs more than once for the
            // same member.
            if (mGetMemberInfo.invoke(party, memberUUID) != null) return; // уже в партии
            mAddMember.invoke(party, memberUUID, toOPACRank(role), memberName);
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] OPAC addMember error: {}", e.getMessage());
        }
    }

    /** Убрать участника из его OPAC-партии. */
    public static void removeMemberFromParty(MinecraftServer server, UUID memberUUID) {
        if (!api()) return;
        try {
            Object pm = mGetPartyManager.invoke(serverApi(server));
            // Looked up by member rather than by leader, so the member leaves whichever party
            // currently holds them.
            Object party = mGetPartyByMember.invoke(pm, memberUUID);
            if (party != null) mRemoveMember.invoke(party, memberUUID);
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] OPAC removeMember error: {}", e.getMessage());
        }
    }

    /** Удалить OPAC-партию лидера, если она есть. */
    public static void removeParty(MinecraftServer server, UUID leaderUUID) {
        if (!api()) return;
        try {
            Object pm = mGetPartyManager.invoke(serverApi(server));
            // Removal is attempted only when the existence check says a party is present.
            if ((Boolean) mPartyExistsForOwner.invoke(pm, leaderUUID)) {
                mRemovePartyByOwner.invoke(pm, leaderUUID);
            }
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] OPAC removeParty error: {}", e.getMessage());
        }
    }

    /** Сменить OPAC-ранг участника по его роли. */
    public static void updateMemberRank(MinecraftServer server, UUID leaderUUID,
                                        UUID memberUUID, NationRole role) {
        if (!api()) return;
        try {
            Object pm = mGetPartyManager.invoke(serverApi(server));
            Object party = mGetPartyByOwner.invoke(pm, leaderUUID);
            // A missing party or member makes this a no-op; it never adds the member, so
            // addMemberToParty must run first.
            if (party == null) return;
            Object info = mGetMemberInfo.invoke(party, memberUUID);
            if (info == null) return;
            // setRank takes the member-info object fetched above, not the UUID.
            mSetRank.invoke(party, info, toOPACRank(role));
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] OPAC updateRank error: {}", e.getMessage());
        }
    }

    /** Сколько клеймов у владельца в ОПАСе. 0 если данных о нём нет, -1 если недоступно. */
    public static int getClaimCount(MinecraftServer server, UUID leaderUUID) {
        // -1 means the integration is unavailable and stays distinct from a real count of 0.
        if (!api()) return -1;
        try {
            Object cm = mGetClaimsManager.invoke(serverApi(server));
            // No recorded info for this owner is reported as 0 claims before any info object is
            // requested.
            if (!(Boolean) mHasPlayerInfo.invoke(cm, leaderUUID)) return 0;
            Object info = mGetPlayerInfo.invoke(cm, leaderUUID);
            if (info == null) return -1;
            // Unboxed directly; a non-Integer or null result throws and is mapped to -1 by the
            // catch.
            return (Integer) mGetClaimCount.invoke(info);
        } catch (Exception e) {
            return -1;
        }
    }

    /** Базовый лимит клеймов владельца в ОПАСе. -1 если недоступно. */
    public static int getClaimLimit(MinecraftServer server, UUID leaderUUID) {
        if (!api()) return -1;
        try {
            Object cm = mGetClaimsManager.invoke(serverApi(server));
            // Returns the owner's base limit as reported by the claims manager; any reflection
            // failure yields -1.
            return (Integer) mGetBaseClaimLimit.invoke(cm, leaderUUID);
        } catch (Exception e) {
            return -1;
        }
    }

    /** UUID владельца существующего клейма чанка. null если
     *  чанк не заклеймен или API недоступно. */
    public static UUID getChunkClaimOwner(MinecraftServer server, ResourceLocation dimension,
                                          int cx, int cz) {
        if (!api()) return null;
        try {
            Object cm = mGetClaimsManager.invoke(serverApi(server));
            // cx and cz are chunk coordinates in the given dimension; a null claim means the chunk
            // is unclaimed.
            Object claim = mGetClaim.invoke(cm, dimension, cx, cz);
            return claim == null ? null : (UUID) mGetPlayerId.invoke(claim);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Записать в ОПАС имя и цвет клейма страны (CLAIMS_NAME/CLAIMS_COLOR).
     * Владелец = лидер страны. Цвет передаётся через NationColorUtil.toHex.
     */
    public static void setNationClaimsInfo(MinecraftServer server, Nation nation) {
        if (!api()) return;
        try {
            Object pcm = mGetPlayerConfigs.invoke(serverApi(server));
            // The nation's settings are written into the leader's player config, since OPAC keys
            // claims by owner.
            Object cfg = mGetLoadedConfig.invoke(pcm, nation.getLeaderId());
            // If the leader's config is not loaded, nothing is written and the call silently does
            // nothing.
            if (cfg == null) return;
            // The name is set before the colour, so if setting the name throws, the colour is left
            // unchanged.
            mTryToSet.invoke(cfg, optClaimsName, nation.getName());
            // The colour is sent as the string produced by NationColorUtil.toHex from the nation's
            // colour value.
            mTryToSet.invoke(cfg, optClaimsColor, NationColorUtil.toHex(nation.getColor()));
        } catch (Exception e) {
            RenneLia.LOGGER.error("[RenneLia] OPAC setNationClaimsInfo error: {}", e.getMessage());
        }
    }

    // Заглушки: ничего не делают.
    public static void blockPlayerDirectClaims(MinecraftServer server, UUID memberUUID) {}
    public static void restorePlayerDirectClaims(MinecraftServer server, UUID memberUUID) {}

    /** Наш ранг → ранг ОПАСа (CO_LEADER приравниваем к ADMIN). */
    private static Object toOPACRank(NationRole role) {
        // A null role makes the switch throw a NullPointerException, which the calling method's
        // catch logs.
        switch (role) {
            // Example: CO_LEADER maps to ADMIN and OFFICER maps to MODERATOR.
            case CO_LEADER: return rankAdmin;
            case OFFICER: return rankModerator;
            // Every role other than CO_LEADER and OFFICER gets MEMBER.
            default: return rankMember;
        }
    }
}
