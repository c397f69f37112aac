// Stand-in for Open Parties and Claims' server API, for tests and the example host: parties, chunk claims and player configs per server.
package xaero.pac.common.server.api;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import xaero.pac.common.claims.player.api.IPlayerChunkClaimAPI;
import xaero.pac.common.parties.party.member.PartyMemberRank;
import xaero.pac.common.parties.party.member.api.IPartyMemberAPI;
import xaero.pac.common.server.claims.api.IServerClaimsManagerAPI;
import xaero.pac.common.server.claims.player.api.IServerPlayerClaimInfoAPI;
import xaero.pac.common.server.parties.party.api.IPartyManagerAPI;
import xaero.pac.common.server.parties.party.api.IServerPartyAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigManagerAPI;
import xaero.pac.common.server.player.config.api.IPlayerConfigOptionSpecAPI;
import xaero.pac.common.server.player.config.api.PlayerConfigOptions;

/**
 * The entry point: one instance per server, holding that server's parties, claims and player
 * configs in memory. Nothing is saved.
 */
public final class OpenPACServerAPI {

    /** Keyed weakly by server, so a stopped server's state can be collected. */
    private static final Map<MinecraftServer, OpenPACServerAPI> INSTANCES = new WeakHashMap<>();

    private final PartyManager partyManager = new PartyManager();
    private final ClaimsManager claimsManager = new ClaimsManager();
    private final PlayerConfigManager playerConfigs = new PlayerConfigManager();

    private OpenPACServerAPI() {
    }

    /** The API of the given server, created on first use. */
    public static OpenPACServerAPI get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(server, s -> new OpenPACServerAPI());
        }
    }

    public PartyManager getPartyManager() {
        return partyManager;
    }

    public ClaimsManager getServerClaimsManager() {
        return claimsManager;
    }

    public PlayerConfigManager getPlayerConfigs() {
        return playerConfigs;
    }

    // ── Protection ───────────────────────────────────────────────────────────

    /**
     * The mod's claim protection, for a host to register on NeoForge's game bus: breaking, placing
     * and right-clicking blocks in a chunk claimed by another player is cancelled, unless the
     * player is in the claim owner's party.
     */
    public static final class Protection {
        private Protection() {
        }

        @SubscribeEvent
        public static void onBreak(BlockEvent.BreakEvent event) {
            protect(event, event.getPlayer(), event.getPos());
        }

        @SubscribeEvent
        public static void onPlace(BlockEvent.EntityPlaceEvent event) {
            protect(event, event.getEntity(), event.getPos());
        }

        @SubscribeEvent
        public static void onUse(PlayerInteractEvent.RightClickBlock event) {
            protect(event, event.getEntity(), event.getPos());
        }

        private static void protect(ICancellableEvent event, Entity actor, BlockPos pos) {
            if (!(actor instanceof ServerPlayer player)) {
                return;
            }
            OpenPACServerAPI api = get(player.getServer());
            ChunkClaim claim = api.claimsManager.get(player.level().dimension().location(), pos.getX() >> 4, pos.getZ() >> 4);
            if (claim == null || claim.getPlayerId().equals(player.getUUID())) {
                return;
            }
            Party party = api.partyManager.getPartyByMember(claim.getPlayerId());
            if (party == null || party.getMemberInfo(player.getUUID()) == null) {
                event.setCanceled(true);
            }
        }
    }

    // ── Parties ──────────────────────────────────────────────────────────────

    /**
     * The server's parties. A player owns at most one party and is a member of at most one; an
     * owner is a member of their own party, with rank ADMIN.
     */
    public static final class PartyManager implements IPartyManagerAPI {
        private final Map<UUID, Party> partiesByOwner = new LinkedHashMap<>();
        private final Map<UUID, Party> partiesByMember = new HashMap<>();

        private PartyManager() {
        }

        @Override
        public boolean partyExistsForOwner(UUID ownerId) {
            return partiesByOwner.containsKey(ownerId);
        }

        @Override
        public Party createPartyForOwner(Player owner) {
            UUID ownerId = owner.getUUID();
            if (partiesByMember.containsKey(ownerId)) {
                return null;
            }
            Party party = new Party(this, ownerId);
            partiesByOwner.put(ownerId, party);
            party.addMember(ownerId, PartyMemberRank.ADMIN, owner.getName().getString());
            return party;
        }

        @Override
        public Party getPartyByOwner(UUID ownerId) {
            return partiesByOwner.get(ownerId);
        }

        @Override
        public Party getPartyByMember(UUID memberId) {
            return partiesByMember.get(memberId);
        }

        @Override
        public void removePartyByOwner(UUID ownerId) {
            Party party = partiesByOwner.remove(ownerId);
            if (party == null) {
                return;
            }
            for (UUID memberId : party.members.keySet()) {
                partiesByMember.remove(memberId);
            }
            party.members.clear();
            party.disbanded = true;
        }
    }

    /**
     * One party: its owner and its members, in the order they joined.
     */
    public static final class Party implements IServerPartyAPI {
        private final PartyManager manager;
        private final UUID ownerId;
        private final Map<UUID, Member> members = new LinkedHashMap<>();
        private boolean disbanded;

        private Party(PartyManager manager, UUID ownerId) {
            this.manager = manager;
            this.ownerId = ownerId;
        }

        /** The members, owner included; empty once the party is disbanded. */
        public Collection<Member> getMembers() {
            return Collections.unmodifiableCollection(members.values());
        }

        @Override
        public Member getMemberInfo(UUID memberId) {
            return members.get(memberId);
        }

        @Override
        public Member addMember(UUID memberId, PartyMemberRank rank, String name) {
            if (disbanded || memberId == null || rank == null
                    || manager.partiesByMember.containsKey(memberId)) {
                return null;
            }
            Member member = new Member(memberId, rank, name);
            members.put(memberId, member);
            manager.partiesByMember.put(memberId, this);
            return member;
        }

        @Override
        public boolean removeMember(UUID memberId) {
            if (memberId == null || memberId.equals(ownerId) || members.remove(memberId) == null) {
                return false;
            }
            manager.partiesByMember.remove(memberId);
            return true;
        }

        @Override
        public boolean setRank(IPartyMemberAPI member, PartyMemberRank rank) {
            if (!(member instanceof Member m) || rank == null || members.get(m.getUUID()) != m) {
                return false;
            }
            m.rank = rank;
            return true;
        }
    }

    /**
     * One party member: id, rank and the name given when they joined.
     */
    public static final class Member implements IPartyMemberAPI {
        private final UUID id;
        private final String username;
        private PartyMemberRank rank;

        private Member(UUID id, PartyMemberRank rank, String username) {
            this.id = id;
            this.rank = rank;
            this.username = username;
        }

        public UUID getUUID() {
            return id;
        }

        public PartyMemberRank getRank() {
            return rank;
        }
    }

    // ── Claims ───────────────────────────────────────────────────────────────

    /**
     * The server's chunk claims, each held by one player. Every player may claim up to
     * {@link #BASE_CLAIM_LIMIT} chunks over all dimensions.
     */
    public static final class ClaimsManager implements IServerClaimsManagerAPI {
        /** The claim limit of every player, as a server setting would give it. */
        public static final int BASE_CLAIM_LIMIT = 100;

        private final Map<ChunkKey, ChunkClaim> claims = new HashMap<>();
        private final Map<UUID, PlayerClaimInfo> playerInfos = new HashMap<>();

        private ClaimsManager() {
        }

        /**
         * Claims a chunk for a player, as the player would in game. Returns true when the chunk is
         * now held by the player (also when it already was); false when another player holds it
         * or the player has reached the claim limit.
         */
        public boolean claim(ResourceLocation dimension, UUID playerId, int chunkX, int chunkZ) {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(playerId, "playerId");
            ChunkKey key = new ChunkKey(dimension, chunkX, chunkZ);
            ChunkClaim existing = claims.get(key);
            if (existing != null) {
                return existing.getPlayerId().equals(playerId);
            }
            if (countClaims(playerId) >= getPlayerBaseClaimLimit(playerId)) {
                return false;
            }
            claims.put(key, new ChunkClaim(playerId));
            playerInfos.computeIfAbsent(playerId, id -> new PlayerClaimInfo(this, id));
            return true;
        }

        @Override
        public boolean hasPlayerInfo(UUID playerId) {
            return playerInfos.containsKey(playerId);
        }

        @Override
        public PlayerClaimInfo getPlayerInfo(UUID playerId) {
            return playerInfos.get(playerId);
        }

        @Override
        public int getPlayerBaseClaimLimit(UUID playerId) {
            return BASE_CLAIM_LIMIT;
        }

        @Override
        public ChunkClaim get(ResourceLocation dimension, int chunkX, int chunkZ) {
            return claims.get(new ChunkKey(dimension, chunkX, chunkZ));
        }

        private int countClaims(UUID playerId) {
            int count = 0;
            for (ChunkClaim claim : claims.values()) {
                if (claim.getPlayerId().equals(playerId)) {
                    count++;
                }
            }
            return count;
        }
    }

    private record ChunkKey(ResourceLocation dimension, int chunkX, int chunkZ) {
    }

    /**
     * One player's claim data; the count is computed from the claims held.
     */
    public static final class PlayerClaimInfo implements IServerPlayerClaimInfoAPI {
        private final ClaimsManager manager;
        private final UUID playerId;

        private PlayerClaimInfo(ClaimsManager manager, UUID playerId) {
            this.manager = manager;
            this.playerId = playerId;
        }

        public UUID getPlayerId() {
            return playerId;
        }

        @Override
        public int getClaimCount() {
            return manager.countClaims(playerId);
        }
    }

    /**
     * The claim on one chunk.
     */
    public static final class ChunkClaim implements IPlayerChunkClaimAPI {
        private final UUID playerId;

        private ChunkClaim(UUID playerId) {
            this.playerId = playerId;
        }

        @Override
        public UUID getPlayerId() {
            return playerId;
        }
    }

    // ── Player configs ───────────────────────────────────────────────────────

    /**
     * The server's player configs; a player's config is created, with every option at its
     * default, the first time it is asked for.
     */
    public static final class PlayerConfigManager implements IPlayerConfigManagerAPI {
        private final Map<UUID, PlayerConfig> configs = new HashMap<>();

        private PlayerConfigManager() {
        }

        @Override
        public PlayerConfig getLoadedConfig(UUID playerId) {
            if (playerId == null) {
                return null;
            }
            return configs.computeIfAbsent(playerId, PlayerConfig::new);
        }
    }

    /**
     * One player's option values. Only the options of {@link PlayerConfigOptions} are accepted.
     */
    public static final class PlayerConfig implements IPlayerConfigAPI {
        private final UUID playerId;
        private final Map<PlayerConfigOptions.Option<?>, Object> values = new HashMap<>();

        private PlayerConfig(UUID playerId) {
            this.playerId = playerId;
        }

        public UUID getPlayerId() {
            return playerId;
        }

        @Override
        public <T extends Comparable<T>> boolean tryToSet(IPlayerConfigOptionSpecAPI<T> option, T value) {
            // Callers that go through reflection can pass any value, so its type is checked here.
            if (!(option instanceof PlayerConfigOptions.Option<?> spec) || !spec.getType().isInstance(value)) {
                return false;
            }
            values.put(spec, value);
            return true;
        }

        @Override
        public <T extends Comparable<T>> T get(IPlayerConfigOptionSpecAPI<T> option) {
            if (!(option instanceof PlayerConfigOptions.Option<T> spec)) {
                throw new IllegalArgumentException("Unknown player config option: " + option);
            }
            Object value = values.get(spec);
            return value == null ? spec.getDefaultValue() : spec.getType().cast(value);
        }
    }
}
