/*
 * Handles each nation-related request a client sends to the server: creating and disbanding
 * nations, invites and membership, roles and permissions, colours, chunk claims and force-loading,
 * and war, alliance and peace actions. Every public handler takes the sending player and a
 * payload, checks the player's nation and role against the saved data from NationManager.getData,
 * and returns early, often silently, when a check fails. Most successful changes mutate
 * NationsSavedData and call setDirty, mirror the change into OPACBridge and TeamManager, then
 * message players. The change is applied before any sync call, so the payloads built from the same
 * saved data already reflect the new state. Re-sync goes through the build* methods and the
 * syncPlayer, syncNation and syncNationsListToAll helpers.
 */
package com.rennelia.net;

import com.rennelia.api.NationEvents;
import com.rennelia.compat.OPACBridge;
import com.rennelia.config.NationsConfig;
import com.rennelia.nation.Nation;
import com.rennelia.nation.NationColorUtil;
import com.rennelia.nation.NationManager;
import com.rennelia.nation.NationPermission;
import com.rennelia.nation.NationRole;
import com.rennelia.nation.NationsSavedData;
import com.rennelia.nation.TeamManager;
import com.rennelia.nation.WarConflict;
import com.rennelia.platform.Platform;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds only static handlers and helpers; the private constructor keeps it from being
 * instantiated.
 */
public final class ServerPacketHandler {

    private ServerPacketHandler() {}

    // --- Nation lifecycle ---

    public static void createNation(ServerPlayer player, Payloads.CreateNation payload) {
        // The fallback boolean is true when the config allows nation creation for everyone or the
        // player has operator level 2. It is passed to Platform.hasPermission together with the
        // CREATE_NATION node.
        boolean hasPerm = Platform.get().hasPermission(player, Platform.CREATE_NATION,
                NationsConfig.get().nations.allowNationCreation || player.hasPermissions(2));
        if (!hasPerm) {
            msg(player, "You don't have permission to create a nation on this server.");
            return;
        }
        NationsSavedData data = NationManager.getData(player);
        // A player who already belongs to a nation is refused without any message.
        if (data.getPlayerNation(player.getUUID()) != null) return;
        int maxNations = NationsConfig.get().nations.maxNations;
        // A maxNations of zero or less disables the cap. For example, a cap of 10 with 10 nations
        // already saved refuses the request.
        if (maxNations > 0 && data.getAllNations().size() >= maxNations) {
            msg(player, "This server has reached its limit of " + maxNations + " nations.");
            return;
        }
        String trimmed = payload.name().trim();
        // The length limit applies to the trimmed name, so " Abc " counts as 3 characters. A name
        // of only spaces becomes empty and is dropped silently.
        if (trimmed.isEmpty() || trimmed.length() > 32) return;
        if (data.isNationNameTaken(trimmed)) {
            msg(player, "That nation name is already taken!");
            return;
        }

        // The creator is passed in as the nation's leader; setDirty right after makes the new
        // nation persist with the saved data.
        Nation nation = data.createNation(trimmed, player.getUUID());
        data.setDirty();

        // The leader's OPAC party is ensured before the claims info is set on it and before the
        // player joins the scoreboard team.
        OPACBridge.ensurePartyForLeader(player);
        OPACBridge.setNationClaimsInfo(player.getServer(), nation);
        TeamManager.addToTeam(player.getServer(), nation, player);

        msg(player, "Successfully created nation: " + trimmed);
        // The creator gets a full sync, and every online player gets a fresh nations list because
        // a new entry now exists.
        syncPlayer(player);
        syncNationsListToAll(player);
    }

    public static void disbandNation(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        // Only the leader may disband; anyone else is ignored without a message.
        if (nation == null || nation.getRole(player.getUUID()) != NationRole.LEADER) return;

        String name = nation.getName();
        UUID leaderId = nation.getLeaderId();
        // The member ids are copied into a new list before disbanding, so the notify loop below
        // does not depend on the nation's own member map after the nation is removed.
        List<UUID> members = new ArrayList<>(nation.getMembers().keySet());

        // Forced chunks are released while the nation still lists them, before its data is
        // removed.
        NationManager.releaseAllForcedChunks(player.getServer(), nation);
        data.disbandNation(nation.getId());
        OPACBridge.removeParty(player.getServer(), leaderId);
        TeamManager.disbandTeam(player.getServer(), nation);

        for (UUID uid : members) {
            ServerPlayer m = player.getServer().getPlayerList().getPlayer(uid);
            if (m != null) {
                msg(m, "Nation " + name + " has been disbanded!");
                syncPlayer(m);
            }
        }
        // Every player receives the full claims list, so the disbanded nation's territory
        // disappears from all maps.
        Platform.get().sendToAll(player.getServer(), buildClaims(player));
        syncNationsListToAll(player);
    }

    public static void leaveNation(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        if (nation == null) return;
        // A leader cannot leave; the nation has to be disbanded instead.
        if (nation.getRole(player.getUUID()) == NationRole.LEADER) {
            msg(player, "\u00a7cAs leader, you must disband the nation instead of leaving!");
            return;
        }

        String nationName = nation.getName();
        // The member is removed from saved data, then from the OPAC party, then from the
        // scoreboard team.
        data.removeMemberFromNation(nation.getId(), player.getUUID());
        OPACBridge.removeMemberFromParty(player.getServer(), player.getUUID());
        TeamManager.removeFromTeam(player.getServer(), player);

        msg(player, "\u00a7aYou left \u00a7e" + nationName + "\u00a7a.");
        // Only the leaving player is re-synced; the remaining members are not.
        syncPlayer(player);
    }

    // --- Invites & membership ---

    public static void invitePlayer(ServerPlayer player, Payloads.InvitePlayer payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        if (nation == null) return;
        NationRole role = nation.getRole(player.getUUID());
        // Inviting is limited to leaders, co-leaders and officers.
        if (role != NationRole.LEADER && role != NationRole.CO_LEADER && role != NationRole.OFFICER) {
            msg(player, "\u00a7cYou don't have permission to invite players!");
            return;
        }

        // The target is looked up by name among online players only, so an offline player can
        // never be invited.
        ServerPlayer target = player.getServer().getPlayerList().getPlayerByName(payload.playerName());
        if (target == null) {
            msg(player, "\u00a7cPlayer \u00a7e" + payload.playerName() + "\u00a7c is not online!");
            return;
        }
        // Inviting yourself is ignored without a message.
        if (target.getUUID().equals(player.getUUID())) return;
        if (data.getPlayerNation(target.getUUID()) != null) {
            msg(player, "\u00a7cThat player is already in a nation!");
            return;
        }
        if (nation.isInvited(target.getUUID())) {
            msg(player, "\u00a7cThat player is already invited!");
            return;
        }

        // The invite is stored on the inviting nation. Both players are synced so the target sees
        // the pending invite and the inviter sees the updated invite list.
        nation.addInvite(target.getUUID());
        data.setDirty();
        msg(player, "\u00a7aInvited \u00a7e" + payload.playerName() + "\u00a7a to your nation!");
        msg(target, "\u00a7eYou have been invited to join \u00a7b" + nation.getName() + "\u00a7e! Open the Nations GUI (N) to accept.");
        syncPlayer(target);
        syncPlayer(player);
    }

    public static void acceptInvite(ServerPlayer player, Payloads.AcceptInvite payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getNation(payload.nationId());
        // If the nation no longer exists or holds no invite for this player, the client is just
        // re-synced, which clears any stale invite it still shows.
        if (nation == null || !nation.isInvited(player.getUUID())) {
            syncPlayer(player);
            return;
        }

        if (payload.accept()) {
            // Accepting while already in a nation uses up the invite instead of joining.
            if (data.getPlayerNation(player.getUUID()) != null) {
                msg(player, "You are already in a nation!");
                nation.removeInvite(player.getUUID());
                data.setDirty();
            } else {
                // The joiner is added to the saved nation first, then to the leader's OPAC party
                // with MEMBER rank, then to the scoreboard team.
                data.addMemberToNation(payload.nationId(), player.getUUID());
                OPACBridge.addMemberToParty(player.getServer(), nation.getLeaderId(),
                        player.getUUID(), player.getName().getString(), NationRole.MEMBER);
                TeamManager.addToTeam(player.getServer(), nation, player);
                msg(player, "Welcome to " + nation.getName() + "!");
                // Every other online member is told and synced; the joining player is skipped here
                // because it is synced once at the end.
                for (UUID uid : nation.getMembers().keySet()) {
                    ServerPlayer m = player.getServer().getPlayerList().getPlayer(uid);
                    if (m != null && !m.getUUID().equals(player.getUUID())) {
                        msg(m, player.getName().getString() + " joined your nation!");
                        syncPlayer(m);
                    }
                }
            }
        } else {
            nation.removeInvite(player.getUUID());
            data.setDirty();
        }
        syncPlayer(player);
    }

    public static void kickPlayer(ServerPlayer player, Payloads.KickPlayer payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        UUID targetUUID = payload.target();
        // Kicking yourself is ignored.
        if (nation == null || targetUUID.equals(player.getUUID())) return;

        NationRole myRole = nation.getRole(player.getUUID());
        NationRole targetRole = nation.getRole(targetUUID);
        if (targetRole == null) return;
        // The kicker's role must be able to manage the target's current role, as decided by
        // NationRole.canManage.
        if (!myRole.canManage(targetRole)) return;

        data.removeMemberFromNation(nation.getId(), targetUUID);
        OPACBridge.removeMemberFromParty(player.getServer(), targetUUID);
        ServerPlayer target = player.getServer().getPlayerList().getPlayer(targetUUID);
        // An offline target has no scoreboard name available, so its UUID string is used as the
        // team entry name instead.
        TeamManager.removeFromTeamByName(player.getServer(),
                target != null ? target.getScoreboardName() : targetUUID.toString());
        if (target != null) {
            msg(target, "You have been kicked from " + nation.getName() + "!");
            syncPlayer(target);
        }
        // Only the kicker and the kicked player (if online) are synced; the other members are not.
        syncPlayer(player);
    }

    public static void setRole(ServerPlayer player, Payloads.SetRole payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        UUID targetUUID = payload.target();
        if (nation == null || targetUUID.equals(player.getUUID())) return;

        NationRole myRole = nation.getRole(player.getUUID());
        NationRole targetRole = nation.getRole(targetUUID);
        if (targetRole == null) return;
        // Three checks must all pass: the actor can manage the target's current role, the new role
        // is not LEADER, and the actor can manage the new role. If the actor can manage the target
        // but not the requested role, the change is refused.
        if (!myRole.canManage(targetRole)) return;
        if (payload.role() == NationRole.LEADER) return;
        if (!myRole.canManage(payload.role())) return;

        nation.setRole(targetUUID, payload.role());
        data.setDirty();
        // The rank change is mirrored into the leader's OPAC party, and then every online member
        // of the nation is synced.
        OPACBridge.updateMemberRank(player.getServer(), nation.getLeaderId(),
                targetUUID, payload.role());
        syncNation(player, nation);
    }

    public static void setMemberPermission(ServerPlayer player, Payloads.SetMemberPermission payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        if (nation == null) return;

        NationRole myRole = nation.getRole(player.getUUID());
        NationRole targetRole = nation.getRole(payload.target());
        // myRole is checked for null here before canManage is called on it.
        if (targetRole == null || myRole == null || !myRole.canManage(targetRole)) return;

        // grant true adds the permission for the target, and grant false removes it.
        if (payload.grant()) nation.grantPermission(payload.target(), payload.permission());
        else nation.revokePermission(payload.target(), payload.permission());
        data.setDirty();
        syncNation(player, nation);
    }

    public static void setNationColor(ServerPlayer player, Payloads.SetNationColor payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        if (nation == null) return;
        if (nation.getRole(player.getUUID()) != NationRole.LEADER) return;
        // Only colour keys present in NationColorUtil.COLORS are accepted; any other value is
        // dropped silently.
        if (!NationColorUtil.COLORS.containsKey(payload.color())) return;

        nation.setColor(payload.color());
        data.setDirty();
        // The new colour is pushed to the scoreboard team and OPAC claim info. Claims are then
        // re-broadcast to everyone because the map shows claims in the nation colour.
        TeamManager.updateColor(player.getServer(), nation);
        OPACBridge.setNationClaimsInfo(player.getServer(), nation);

        syncNation(player, nation);
        Platform.get().sendToAll(player.getServer(), buildClaims(player));
    }

    // --- Territory ---

    public static void claimChunk(ServerPlayer player, Payloads.ClaimChunk payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        if (nation == null) return;

        // This uses the same fallback pattern as nation creation: the boolean is true unless
        // claiming is restricted in config, or when the player is an operator of level 2.
        boolean hasPerm = Platform.get().hasPermission(player, Platform.CLAIM,
                !NationsConfig.get().claims.restrictClaiming || player.hasPermissions(2));
        if (!hasPerm) {
            msg(player, "You don't have permission to claim chunks on this server.");
            return;
        }

        // Claiming needs the member's CLAIM permission and unclaiming needs UNCLAIM. Both are
        // checked per member through Nation.hasPermission.
        NationPermission needed = payload.claim() ? NationPermission.CLAIM : NationPermission.UNCLAIM;
        if (!nation.hasPermission(player.getUUID(), needed)) {
            msg(player, "You don't have " + needed.label() + " permission!");
            return;
        }

        // The dimension key comes from the level the player is standing in, while the chunk
        // coordinates come from the payload. A claim therefore always lands in the player's
        // current dimension.
        String dim = player.level().dimension().location().toString();
        int cx = payload.chunkX(), cz = payload.chunkZ();

        if (payload.claim()) {
            // A chunk owned by any nation, including the player's own, cannot be claimed again.
            Nation owner = data.getChunkOwner(dim, cx, cz);
            if (owner != null) {
                msg(player, owner.getId().equals(nation.getId()) ? "Already claimed by your nation." : "This chunk is claimed by " + owner.getName() + "!");
                return;
            }
            // The limit check runs before claiming. For example, at 50 of 50 claims the request is
            // refused and the message shows "(50/50)".
            if (nation.totalClaims() >= nation.maxClaims()) {
                msg(player, "Claim limit reached! (" + nation.totalClaims() + "/" + nation.maxClaims() + ")");
                return;
            }
            nation.claimChunk(dim, cx, cz);
            data.setDirty();
            NationEvents.fireClaimed(nation, dim, cx, cz);
            msg(player, "Claimed [" + cx + ", " + cz + "] for " + nation.getName() + "!");
        } else {
            if (!nation.isClaimed(dim, cx, cz)) {
                msg(player, "This chunk is not claimed by your nation.");
                return;
            }
            // A force-loaded chunk is released before it is unclaimed, so it does not stay loaded
            // after it leaves the nation's claims.
            if (nation.isForced(dim, cx, cz)) {
                NationManager.releaseForcedChunk(player.getServer(), dim, cx, cz);
            }
            nation.unclaimChunk(dim, cx, cz);
            data.setDirty();
            NationEvents.fireUnclaimed(nation, dim, cx, cz);
            msg(player, "Unclaimed [" + cx + ", " + cz + "].");
        }
        // The claimer is synced for updated claim counts, and the claims map goes to every player.
        syncPlayer(player);
        Platform.get().sendToAll(player.getServer(), buildClaims(player));
    }

    public static void toggleForceload(ServerPlayer player, Payloads.ToggleForceload payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());
        if (nation == null) return;
        // Only the leader can toggle force-loading, and only on a chunk the leader's own nation
        // has claimed.
        if (nation.getRole(player.getUUID()) != NationRole.LEADER) {
            msg(player, "Only the nation leader can forceload chunks!");
            return;
        }

        String dim = player.level().dimension().location().toString();
        int cx = payload.chunkX(), cz = payload.chunkZ();
        if (!nation.isClaimed(dim, cx, cz)) {
            msg(player, "This chunk is not claimed by your nation.");
            return;
        }

        // The new state is the opposite of the stored flag. The nation record is updated first,
        // then the same value is applied to the live level.
        boolean newState = !nation.isForced(dim, cx, cz);
        nation.setChunkForced(dim, cx, cz, newState);
        data.setDirty();
        // The level is looked up on the server by the player's current dimension; if the lookup
        // returns null, only the saved flag changes.
        ServerLevel level = player.getServer().getLevel(player.level().dimension());
        if (level != null) level.setChunkForced(cx, cz, newState);

        msg(player, "Chunk [" + cx + ", " + cz + "] " + (newState ? "is now force-loaded!" : "force-load removed."));
        Platform.get().sendToAll(player.getServer(), buildClaims(player));
    }

    // --- Diplomacy (wars/alliances/peace) ---

    private static final DateTimeFormatter FMT =
            DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault());

    public static void declareWar(ServerPlayer player, Payloads.DeclareWar payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation myNation = data.getPlayerNation(player.getUUID());
        if (myNation == null) return;
        NationRole role = myNation.getRole(player.getUUID());
        // Only a leader or co-leader may declare war, and declaring on your own nation is ignored.
        if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;

        if (myNation.getId().equals(payload.targetNationId())) return;
        Nation target = data.getNation(payload.targetNationId());
        if (target == null) return;
        if (data.areAtWar(myNation.getId(), payload.targetNationId())) return;
        // A new declaration is refused while the two nations are already at war or a conflict
        // between them is still pending.
        if (data.getPendingConflictBetween(myNation.getId(), payload.targetNationId()) != null) return;

        // War starts no earlier than five minutes from now
        long startMs = Math.max(payload.scheduledStartMs(),
                System.currentTimeMillis() + 300000L);
        // The war is stored as a proposal with its start time. For example, a requested start of
        // now plus 60 seconds is raised to now plus 300000 ms, while a request for one hour ahead
        // is kept.
        data.proposeWar(myNation.getId(), payload.targetNationId(), startMs);

        String timeStr = FMT.format(Instant.ofEpochMilli(startMs));
        broadcast(player, myNation, "\u00a7c\u2694 War declared against \u00a7e" + target.getName() + "\u00a7c! War begins at \u00a7f" + timeStr + "\u00a7c.");
        broadcast(player, target, "\u00a7c\u2694 " + myNation.getName() + " \u00a7chas declared war on you! War begins at \u00a7f" + timeStr + "\u00a7c.");
        // The notification packet goes only to the target nation's online members; the declaring
        // side just gets the chat broadcast.
        notify(player, target, Payloads.Notification.NotificationType.WAR, myNation.getName());

        syncNation(player, myNation);
        syncNation(player, target);
    }

    public static void respondWar(ServerPlayer player, Payloads.RespondWar payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation myNation = data.getPlayerNation(player.getUUID());
        if (myNation == null) return;
        NationRole role = myNation.getRole(player.getUUID());
        if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;

        Nation aggressor = data.getNation(payload.aggressorNationId());
        if (aggressor == null) return;

        if (payload.accept()) {
            return;
        }

        // declineWar reports through its boolean return whether the proposal could be declined. If
        // it returns false, only the responding player is told the war is already scheduled.
        if (data.declineWar(payload.aggressorNationId(), myNation.getId())) {
            broadcast(player, myNation, "\u00a7aYou declined the war proposal from \u00a7e" + aggressor.getName() + "\u00a7a.");
            broadcast(player, aggressor, "\u00a7e" + myNation.getName() + " \u00a7adeclined your war proposal.");
            syncNation(player, myNation);
            syncNation(player, aggressor);
        } else {
            msg(player, "\u00a7cThis war is already scheduled and cannot be declined.");
        }
    }

    public static void surrender(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation myNation = data.getPlayerNation(player.getUUID());
        if (myNation == null) return;
        NationRole role = myNation.getRole(player.getUUID());
        if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;
        // A false result from data.surrender ends the handler without messages or sync.
        if (!data.surrender(myNation.getId())) return;

        // The surrender message goes to the online members of every nation, not only to the two
        // sides. Afterwards every player's nations list is refreshed.
        for (Nation n : data.getAllNations()) {
            broadcast(player, n, "\u00a7e" + myNation.getName() + " \u00a77has surrendered. The war is over.");
        }
        syncNationsListToAll(player);
    }

    public static void allyAction(ServerPlayer player, Payloads.AllyAction payload) {
        NationsSavedData data = NationManager.getData(player);
        Nation myNation = data.getPlayerNation(player.getUUID());
        if (myNation == null) return;
        NationRole role = myNation.getRole(player.getUUID());
        if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;

        UUID targetId = payload.targetNationId();
        if (myNation.getId().equals(targetId)) return;
        Nation target = data.getNation(targetId);
        if (target == null) return;

        // Every action first needs a leader or co-leader acting on a different nation that exists.
        // The DECLINE and DECLINE_PEACE cases run without checking that a request is pending.
        switch (payload.action()) {
            case PROPOSE -> {
                // PROPOSE checks hasPendingAllyRequest with the arguments (target, self), while
                // ACCEPT checks it with (self, target). A second proposal to the same nation is
                // therefore skipped, and so is a proposal to a nation that is already an ally.
                if (!data.areAllies(myNation.getId(), targetId) && !data.hasPendingAllyRequest(targetId, myNation.getId())) {
                    data.proposeAlly(myNation.getId(), targetId);
                    broadcast(player, myNation, "Alliance proposal sent to " + target.getName() + ".");
                    broadcast(player, target, myNation.getName() + " proposes an alliance! Open Nations GUI to respond.");
                }
            }
            case ACCEPT -> {
                if (data.hasPendingAllyRequest(myNation.getId(), targetId)) {
                    data.acceptAlly(targetId, myNation.getId());
                    broadcast(player, myNation, "You are now allied with " + target.getName() + "!");
                    broadcast(player, target, myNation.getName() + " accepted your alliance!");
                    notify(player, myNation, Payloads.Notification.NotificationType.ALLY, target.getName());
                    notify(player, target, Payloads.Notification.NotificationType.ALLY, myNation.getName());
                }
            }
            case DECLINE -> {
                data.declineAlly(myNation.getId(), targetId);
                broadcast(player, myNation, "Alliance request from " + target.getName() + " declined.");
            }
            case BREAK_ALLIANCE -> {
                if (data.areAllies(myNation.getId(), targetId)) {
                    data.breakAlliance(myNation.getId(), targetId);
                    broadcast(player, myNation, "Alliance with " + target.getName() + " broken.");
                    broadcast(player, target, myNation.getName() + " broke the alliance!");
                }
            }
            case PROPOSE_PEACE -> {
                // Peace can only be proposed during an active war, and not again while an earlier
                // proposal from this nation is still pending.
                if (data.areAtWar(myNation.getId(), targetId) && !data.hasPendingPeaceRequest(targetId, myNation.getId())) {
                    data.proposePeace(myNation.getId(), targetId);
                    broadcast(player, myNation, "Peace proposal sent to " + target.getName() + ".");
                    broadcast(player, target, myNation.getName() + " proposes peace! Open Nations GUI to respond.");
                }
            }
            case ACCEPT_PEACE -> {
                if (data.hasPendingPeaceRequest(myNation.getId(), targetId)) {
                    data.acceptPeace(targetId, myNation.getId());
                    broadcast(player, myNation, "Peace made with " + target.getName() + "!");
                    broadcast(player, target, myNation.getName() + " accepted your peace proposal!");
                    notify(player, myNation, Payloads.Notification.NotificationType.PEACE, target.getName());
                    notify(player, target, Payloads.Notification.NotificationType.PEACE, myNation.getName());
                }
            }
            case DECLINE_PEACE -> {
                data.declinePeace(myNation.getId(), targetId);
                broadcast(player, myNation, "Peace proposal from " + target.getName() + " declined.");
            }
            case SURRENDER -> {
                // SURRENDER runs the normal surrender handler, which repeats its own role check.
                // The two nation syncs below still run afterwards.
                surrender(player);
            }
        }
        // Both nations are synced after every action, even when a guard left the data unchanged.
        syncNation(player, myNation);
        syncNation(player, target);
    }

    // --- Sync ---

    public static void requestNationData(ServerPlayer player) {
        // This is the full initial sync for one client: its nation data, its nations list and the
        // claims map, all sent only to the requester.
        syncPlayer(player);
        Platform.get().sendToPlayer(player, buildClaims(player));
    }

    public static void syncPlayer(ServerPlayer player) {
        Platform.get().sendToPlayer(player, buildNationData(player));
        Platform.get().sendToPlayer(player, buildNationsList(player));
    }

    /**
     * Only online members are synced; offline members get fresh data the next time they request
     * it.
     */
    private static void syncNation(ServerPlayer context, Nation nation) {
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = context.getServer().getPlayerList().getPlayer(uid);
            if (m != null) syncPlayer(m);
        }
    }

    /**
     * Each player gets a list built for them, because the relations in it are counted from that
     * player's own nation.
     */
    private static void syncNationsListToAll(ServerPlayer context) {
        for (ServerPlayer p : context.getServer().getPlayerList().getPlayers())
            Platform.get().sendToPlayer(p, buildNationsList(p));
    }

    public static Payloads.SyncNationData buildNationData(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation nation = data.getPlayerNation(player.getUUID());

        List<Payloads.InviteData> invites = new ArrayList<>();
        // Invites are collected from all nations even when the player already belongs to one.
        for (Nation n : data.getAllNations()) {
            if (n.isInvited(player.getUUID()))
                invites.add(new Payloads.InviteData(n.getId(), n.getName()));
        }
        if (nation == null) return Payloads.SyncNationData.withoutNation(invites);

        List<Payloads.MemberData> members = new ArrayList<>();
        for (Map.Entry<UUID, NationRole> e : nation.getMembers().entrySet()) {
            ServerPlayer op = player.getServer().getPlayerList().getPlayer(e.getKey());
            // Offline members have no name available here, so the first 8 characters of their UUID
            // plus "..." are shown instead.
            String name = op != null ? op.getName().getString() : e.getKey().toString().substring(0, 8) + "...";
            members.add(new Payloads.MemberData(e.getKey(), name, e.getValue(), nation.getPermissions(e.getKey())));
        }

        int claimCount = OPACBridge.getClaimCount(player.getServer(), nation.getLeaderId());
        int claimLimit = OPACBridge.getClaimLimit(player.getServer(), nation.getLeaderId());
        // A negative count from OPACBridge makes both the count and the limit fall back to the
        // nation's own totalClaims and maxClaims.
        if (claimCount < 0) {
            claimCount = nation.totalClaims();
            claimLimit = nation.maxClaims();
        }

        return new Payloads.SyncNationData(nation.getId(), nation.getName(), nation.getColor(),
                members, invites, claimCount, claimLimit);
    }

    public static Payloads.SyncNationsList buildNationsList(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        Nation myNation = data.getPlayerNation(player.getUUID());
        List<Payloads.NationEntry> list = new ArrayList<>();
        for (Nation n : data.getAllNations()) {
            // The player's own nation is left out of the list.
            if (myNation != null && n.getId().equals(myNation.getId())) continue;
            // The relation is sent as the ordinal of the Relation enum, so the client must read it
            // with the same enum order. A player without a nation sees every nation as NEUTRAL.
            int rel = NationsSavedData.Relation.NEUTRAL.ordinal();
            long warStart = 0L;
            if (myNation != null) {
                NationsSavedData.Relation relation = data.getRelation(myNation.getId(), n.getId());
                rel = relation.ordinal();
                // A war start time is attached only for sent or incoming war proposals; every
                // other relation sends 0.
                if (relation == NationsSavedData.Relation.WAR_PROPOSED_SENT
                        || relation == NationsSavedData.Relation.WAR_PROPOSED_INCOMING) {
                    WarConflict c = data.getPendingConflictBetween(myNation.getId(), n.getId());
                    if (c != null) warStart = c.scheduledStartMs;
                }
            }
            list.add(new Payloads.NationEntry(n.getId(), n.getName(), n.getColor(),
                    n.getMembers().size(), rel, warStart));
        }
        return new Payloads.SyncNationsList(list);
    }

    public static Payloads.SyncClaims buildClaims(ServerPlayer player) {
        NationsSavedData data = NationManager.getData(player);
        List<Payloads.ClaimEntry> list = new ArrayList<>();
        for (Nation n : data.getAllNations()) {
            // Nations with no claims are left out. The result does not depend on which player is
            // passed, apart from locating the saved data.
            if (n.totalClaims() > 0)
                list.add(new Payloads.ClaimEntry(n.getId(), n.getName(), n.getColor(),
                        n.getClaims(), n.getForcedChunks()));
        }
        return new Payloads.SyncClaims(list);
    }

    // --- Messaging ---

    private static void msg(ServerPlayer player, String text) {
        // Text is sent as a literal component, so the section-sign formatting codes in the strings
        // are passed through unchanged.
        player.sendSystemMessage(Component.literal(text));
    }

    private static void broadcast(ServerPlayer context, Nation nation, String text) {
        // Only online members receive the message; offline members never see it.
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = context.getServer().getPlayerList().getPlayer(uid);
            if (m != null) msg(m, text);
        }
    }

    private static void notify(ServerPlayer context, Nation nation, Payloads.Notification.NotificationType type, String name) {
        // A single packet instance is built once and sent to each online member.
        Payloads.Notification pkt = new Payloads.Notification(type, name);
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = context.getServer().getPlayerList().getPlayer(uid);
            if (m != null) Platform.get().sendToPlayer(m, pkt);
        }
    }
}
