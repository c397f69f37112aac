/*
 * Applies alliance and peace actions sent by a nation leader or co-leader. handle() resolves the
 * sender's nation and the target nation and checks the sender's rank. It then switches on the
 * action to change pending requests, alliances or war state in the saved data. broadcast() sends
 * chat to online members, sendNotification() sends them a notification packet, and syncNation()
 * pushes fresh nation data and the nation list to every online member of both nations.
 */
package com.rennelia.network.packet;

import com.rennelia.common.nation.Nation;
import com.rennelia.common.nation.NationManager;
import com.rennelia.common.nation.NationRole;
import com.rennelia.common.nation.NationsSavedData;
import com.rennelia.network.ModMessages;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class AllyActionC2SPacket {
    private final UUID targetNationId;
    private final Action action;

    /**
     * The action travels as its ordinal, so reordering or inserting constants changes what
     * existing ordinals mean on both sides.
     */
    public enum Action { PROPOSE, ACCEPT, DECLINE, BREAK_ALLIANCE, PROPOSE_PEACE, ACCEPT_PEACE, DECLINE_PEACE, SURRENDER }

    public AllyActionC2SPacket(UUID targetNationId, Action action) { this.targetNationId = targetNationId; this.action = action; }
    /**
     * An ordinal outside the enum's range makes the values() lookup throw while the packet is
     * decoded.
     */
    public AllyActionC2SPacket(FriendlyByteBuf buf) { targetNationId = buf.m_130259_(); action = Action.values()[buf.m_130242_()]; }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130077_(targetNationId); buf.m_130130_(action.ordinal()); }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            NationsSavedData data = NationManager.getData(player);
            Nation myNation = data.getPlayerNation(player.m_20148_());
            // Each early return before the switch also skips the final syncs, so a rejected
            // request sends nothing back to the client.
            if (myNation == null) return;
            NationRole role = myNation.getRole(player.m_20148_());
            if (role != NationRole.LEADER && role != NationRole.CO_LEADER) return;
            // A nation cannot target itself.
            if (myNation.getId().equals(targetNationId)) return;
            Nation target = data.getNation(targetNationId);
            if (target == null) return;

            switch (action) {
                case PROPOSE -> {
                    // The pending check takes (target, own), the reverse of the (own, target)
                    // order passed to proposeAlly. ACCEPT below checks (own, target) and then
                    // calls acceptAlly(target, own). A repeat proposal, or a proposal to an
                    // existing ally, does nothing.
                    if (!data.areAllies(myNation.getId(), targetNationId) && !data.hasPendingAllyRequest(targetNationId, myNation.getId())) {
                        data.proposeAlly(myNation.getId(), targetNationId);
                        broadcast(player, myNation, "Alliance proposal sent to " + target.getName() + ".");
                        broadcast(player, target, myNation.getName() + " proposes an alliance! Open Nations GUI to respond.");
                    }
                }
                case ACCEPT -> {
                    // Accepting works only if a request is pending in (own, target) order. Both
                    // nations then get chat and an ALLY notification naming the other side.
                    if (data.hasPendingAllyRequest(myNation.getId(), targetNationId)) {
                        data.acceptAlly(targetNationId, myNation.getId());
                        broadcast(player, myNation, "You are now allied with " + target.getName() + "!");
                        broadcast(player, target, myNation.getName() + " accepted your alliance!");
                        sendNotification(player, myNation, NationNotificationS2CPacket.Type.ALLY, target.getName());
                        sendNotification(player, target, NationNotificationS2CPacket.Type.ALLY, myNation.getName());
                    }
                }
                // Declining is unconditional, and only the declining nation gets a message; the
                // proposer sees the change only through the resync.
                case DECLINE -> { data.declineAlly(myNation.getId(), targetNationId); broadcast(player, myNation, "Alliance request from " + target.getName() + " declined."); }
                case BREAK_ALLIANCE -> {
                    if (data.areAllies(myNation.getId(), targetNationId)) {
                        data.breakAlliance(myNation.getId(), targetNationId);
                        broadcast(player, myNation, "Alliance with " + target.getName() + " broken.");
                        broadcast(player, target, myNation.getName() + " broke the alliance!");
                    }
                }
                case PROPOSE_PEACE -> {
                    // Peace can be proposed only while the two nations are at war, and not again
                    // while the same proposal is still pending.
                    if (data.areAtWar(myNation.getId(), targetNationId) && !data.hasPendingPeaceRequest(targetNationId, myNation.getId())) {
                        data.proposePeace(myNation.getId(), targetNationId);
                        broadcast(player, myNation, "Peace proposal sent to " + target.getName() + ".");
                        broadcast(player, target, myNation.getName() + " proposes peace! Open Nations GUI to respond.");
                    }
                }
                case ACCEPT_PEACE -> {
                    // Mirrors ACCEPT: both sides get chat plus a PEACE notification naming the
                    // other nation.
                    if (data.hasPendingPeaceRequest(myNation.getId(), targetNationId)) {
                        data.acceptPeace(targetNationId, myNation.getId());
                        broadcast(player, myNation, "Peace made with " + target.getName() + "!");
                        broadcast(player, target, myNation.getName() + " accepted your peace proposal!");
                        sendNotification(player, myNation, NationNotificationS2CPacket.Type.PEACE, target.getName());
                        sendNotification(player, target, NationNotificationS2CPacket.Type.PEACE, myNation.getName());
                    }
                }
                // Like DECLINE, this does not check for a pending proposal and tells only the
                // declining nation.
                case DECLINE_PEACE -> { data.declinePeace(myNation.getId(), targetNationId); broadcast(player, myNation, "Peace proposal from " + target.getName() + " declined."); }
                // SURRENDER has no case here, so it lands in this empty branch and only the syncs
                // below run.
                default -> { }
            }
            // Both nations are resynced after every action that passed the guards, even when the
            // action's own condition failed and nothing changed.
            syncNation(player, data, myNation); syncNation(player, data, target);
        });
        context.setPacketHandled(true);
    }

    /**
     * Builds one packet and sends that same instance to each online member. Members the server
     * cannot find return null and are skipped.
     */
    private void sendNotification(ServerPlayer sender, Nation nation, NationNotificationS2CPacket.Type type, String otherName) {
        NationNotificationS2CPacket pkt = new NationNotificationS2CPacket(type, otherName);
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
            if (m != null) ModMessages.sendToPlayer(pkt, m);
        }
    }
    /**
     * The sender is used only to reach the server's player list.
     */
    private void broadcast(ServerPlayer sender, Nation nation, String msg) {
        for (UUID uid : nation.getMembers().keySet()) { ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid); if (m != null) m.m_213846_(Component.m_237113_(msg)); }
    }
    private void syncNation(ServerPlayer sender, NationsSavedData data, Nation nation) {
        for (UUID uid : nation.getMembers().keySet()) {
            ServerPlayer m = sender.m_20194_().m_6846_().m_11259_(uid);
            // Each online member gets their own nation data plus the nations list, both built for
            // that member.
            if (m != null) { ModMessages.sendToPlayer(SyncNationDataS2CPacket.fromPlayer(m), m); ModMessages.sendToPlayer(SyncNationsListS2CPacket.fromServer(m), m); }
        }
    }
}
