/*
 * Sets up one Forge SimpleChannel for the mod and wraps it in static send helpers. register()
 * builds the channel, binds each client-to-server and server-to-client packet class to a numeric
 * discriminator through reg(), and only then stores the channel in INSTANCE. Every send helper
 * goes through INSTANCE, so register() has to run before any packet is sent. Each packet class
 * supplies a buffer constructor as its decoder, toBytes as its encoder and handle as its handler,
 * and the handler is tied to the direction the packet travels.
 */
package com.rennelia.network;

import com.rennelia.network.packet.AcceptInviteC2SPacket;
import com.rennelia.network.packet.AllyActionC2SPacket;
import com.rennelia.network.packet.ClaimChunkC2SPacket;
import com.rennelia.network.packet.CreateNationC2SPacket;
import com.rennelia.network.packet.DeclareWarC2SPacket;
import com.rennelia.network.packet.DisbandNationC2SPacket;
import com.rennelia.network.packet.InvitePlayerC2SPacket;
import com.rennelia.network.packet.KickPlayerC2SPacket;
import com.rennelia.network.packet.LeaveNationC2SPacket;
import com.rennelia.network.packet.NationClaimC2SPacket;
import com.rennelia.network.packet.NationNotificationS2CPacket;
import com.rennelia.network.packet.RequestNationDataC2SPacket;
import com.rennelia.network.packet.RespondWarC2SPacket;
import com.rennelia.network.packet.SetMemberPermissionC2SPacket;
import com.rennelia.network.packet.SetNationColorC2SPacket;
import com.rennelia.network.packet.SetRoleC2SPacket;
import com.rennelia.network.packet.SurrenderC2SPacket;
import com.rennelia.network.packet.SyncClaimsS2CPacket;
import com.rennelia.network.packet.SyncNationDataS2CPacket;
import com.rennelia.network.packet.SyncNationsListS2CPacket;
import com.rennelia.network.packet.ToggleForceloadC2SPacket;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class ModMessages {
    /**
     * Assigned only at the end of register(); until then it is null, and each send helper would
     * fail on it.
     */
    private static SimpleChannel INSTANCE;
    /**
     * Next discriminator to hand out. reg() takes the current value and then increments it, so ids
     * follow registration order: the 17 C2S packets get 0 to 16 and the 4 S2C packets get 17 to
     * 20.
     */
    private static int id = 0;
    /**
     * Protocol version string. The channel offers it and accepts a peer only when the peer's
     * string equals it exactly, so a client and a server holding different values cannot connect
     * on this channel.
     */
    private static final String VER = "7";

    public static void register() {
        // The same VER::equals predicate is used for client and server acceptance, so the check is
        // identical in both directions.
        SimpleChannel ch = NetworkRegistry.newSimpleChannel(
                new ResourceLocation("rennelia", "main"),
                () -> VER, VER::equals, VER::equals);

        // C2S
        reg(ch, CreateNationC2SPacket.class, CreateNationC2SPacket::new, CreateNationC2SPacket::toBytes, CreateNationC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, InvitePlayerC2SPacket.class, InvitePlayerC2SPacket::new, InvitePlayerC2SPacket::toBytes, InvitePlayerC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, KickPlayerC2SPacket.class, KickPlayerC2SPacket::new, KickPlayerC2SPacket::toBytes, KickPlayerC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, SetRoleC2SPacket.class, SetRoleC2SPacket::new, SetRoleC2SPacket::toBytes, SetRoleC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, LeaveNationC2SPacket.class, LeaveNationC2SPacket::new, LeaveNationC2SPacket::toBytes, LeaveNationC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, DisbandNationC2SPacket.class, DisbandNationC2SPacket::new, DisbandNationC2SPacket::toBytes, DisbandNationC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, AcceptInviteC2SPacket.class, AcceptInviteC2SPacket::new, AcceptInviteC2SPacket::toBytes, AcceptInviteC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, RequestNationDataC2SPacket.class, RequestNationDataC2SPacket::new, RequestNationDataC2SPacket::toBytes, RequestNationDataC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, DeclareWarC2SPacket.class, DeclareWarC2SPacket::new, DeclareWarC2SPacket::toBytes, DeclareWarC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, RespondWarC2SPacket.class, RespondWarC2SPacket::new, RespondWarC2SPacket::toBytes, RespondWarC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, SurrenderC2SPacket.class, SurrenderC2SPacket::new, SurrenderC2SPacket::toBytes, SurrenderC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, AllyActionC2SPacket.class, AllyActionC2SPacket::new, AllyActionC2SPacket::toBytes, AllyActionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, ClaimChunkC2SPacket.class, ClaimChunkC2SPacket::new, ClaimChunkC2SPacket::toBytes, ClaimChunkC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, NationClaimC2SPacket.class, NationClaimC2SPacket::new, NationClaimC2SPacket::toBytes, NationClaimC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, SetNationColorC2SPacket.class, SetNationColorC2SPacket::new, SetNationColorC2SPacket::toBytes, SetNationColorC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, SetMemberPermissionC2SPacket.class, SetMemberPermissionC2SPacket::new, SetMemberPermissionC2SPacket::toBytes, SetMemberPermissionC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);
        reg(ch, ToggleForceloadC2SPacket.class, ToggleForceloadC2SPacket::new, ToggleForceloadC2SPacket::toBytes, ToggleForceloadC2SPacket::handle, NetworkDirection.PLAY_TO_SERVER);

        // S2C
        reg(ch, SyncNationDataS2CPacket.class, SyncNationDataS2CPacket::new, SyncNationDataS2CPacket::toBytes, SyncNationDataS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        reg(ch, SyncNationsListS2CPacket.class, SyncNationsListS2CPacket::new, SyncNationsListS2CPacket::toBytes, SyncNationsListS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        reg(ch, SyncClaimsS2CPacket.class, SyncClaimsS2CPacket::new, SyncClaimsS2CPacket::toBytes, SyncClaimsS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);
        reg(ch, NationNotificationS2CPacket.class, NationNotificationS2CPacket::new, NationNotificationS2CPacket::toBytes, NationNotificationS2CPacket::handle, NetworkDirection.PLAY_TO_CLIENT);

        // Assigning the channel last means INSTANCE is never seen before every message is
        // registered.
        INSTANCE = ch;
    }

    /**
     * Generic over the message type M, so the decoder, encoder and handler are checked against the
     * same class at compile time.
     */
    private static <M> void reg(SimpleChannel ch, Class<M> cls,
                                 Function<FriendlyByteBuf, M> decoder,
                                 BiConsumer<M, FriendlyByteBuf> encoder,
                                 BiConsumer<M, Supplier<NetworkEvent.Context>> handler,
                                 NetworkDirection dir) {
        // id++ uses the current counter and then advances it. consumerMainThread registers the
        // handler to run on the main game thread rather than the network thread.
        ch.messageBuilder(cls, id++, dir)
          .decoder(decoder).encoder(encoder).consumerMainThread(handler).add();
    }

    /**
     * Client-side call that sends the message to the connected server.
     */
    public static <MSG> void sendToServer(MSG msg) { INSTANCE.sendToServer(msg); }
    public static <MSG> void sendToPlayer(MSG msg, ServerPlayer player) {
        // Targets a single player: the supplier wraps the given player, so the distributor
        // resolves to that one connection.
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
    public static <MSG> void sendToAll(MSG msg, MinecraftServer server) {
        // Sends to every connected player through the channel's ALL target.
        INSTANCE.send(PacketDistributor.ALL.noArg(), msg);
    }
}
