/*
 * Entry point that the loader builds with the mod event bus. The constructor installs the NeoForge
 * platform, loads config from the loader's config directory, initialises the core, installs the
 * event bridge, and then only subscribes payload registration. Client-to-server payloads pass
 * through toServer or onServer, which run a ServerPacketHandler method on the server thread with
 * the sending player. Server-to-client payloads are queued to NeoForgeClient's handle methods.
 */
package com.rennelia.neoforge;

import com.rennelia.RenneLia;
import com.rennelia.config.NationsConfig;
import com.rennelia.net.Payloads;
import com.rennelia.net.ServerPacketHandler;
import com.rennelia.platform.Platform;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Mod entry point for NeoForge.
 *
 * Client-side handlers live in {@link NeoForgeClient}.
 */
@Mod("rennelia")
public class RenneLiaNeoForge {

    /**
     * Passed to the payload registrar; both sides must register these payloads under the same
     * version string for a connection to accept them.
     */
    private static final String NET_VERSION = "1";

    public RenneLiaNeoForge(IEventBus modBus) {
        Platform.Holder.set(new NeoForgePlatform());

        // Init core.
        NationsConfig.load(FMLPaths.CONFIGDIR.get());
        RenneLia.init();
        // Surface NationEvents as bus events.
        KubeJSEventBridge.install();

        // Payload handlers can be registered only while RegisterPayloadHandlersEvent fires on the
        // mod bus, so the constructor just subscribes and registers nothing itself.
        modBus.addListener(this::registerPayloads);
    }

    private void registerPayloads(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar r = event.registrar(NET_VERSION);

        // Client -> Server
        toServer(r, Payloads.CreateNation.TYPE, Payloads.CreateNation.CODEC, ServerPacketHandler::createNation);
        toServer(r, Payloads.InvitePlayer.TYPE, Payloads.InvitePlayer.CODEC, ServerPacketHandler::invitePlayer);
        toServer(r, Payloads.KickPlayer.TYPE, Payloads.KickPlayer.CODEC, ServerPacketHandler::kickPlayer);
        toServer(r, Payloads.SetRole.TYPE, Payloads.SetRole.CODEC, ServerPacketHandler::setRole);
        toServer(r, Payloads.AcceptInvite.TYPE, Payloads.AcceptInvite.CODEC, ServerPacketHandler::acceptInvite);
        toServer(r, Payloads.DeclareWar.TYPE, Payloads.DeclareWar.CODEC, ServerPacketHandler::declareWar);
        toServer(r, Payloads.RespondWar.TYPE, Payloads.RespondWar.CODEC, ServerPacketHandler::respondWar);
        toServer(r, Payloads.AllyAction.TYPE, Payloads.AllyAction.CODEC, ServerPacketHandler::allyAction);
        toServer(r, Payloads.ClaimChunk.TYPE, Payloads.ClaimChunk.CODEC, ServerPacketHandler::claimChunk);
        toServer(r, Payloads.SetNationColor.TYPE, Payloads.SetNationColor.CODEC, ServerPacketHandler::setNationColor);
        toServer(r, Payloads.SetMemberPermission.TYPE, Payloads.SetMemberPermission.CODEC, ServerPacketHandler::setMemberPermission);
        toServer(r, Payloads.ToggleForceload.TYPE, Payloads.ToggleForceload.CODEC, ServerPacketHandler::toggleForceload);
        // These four payloads carry nothing the handler reads, so onServer passes only the sender
        // and the payload p is ignored.
        r.playToServer(Payloads.LeaveNation.TYPE, Payloads.LeaveNation.CODEC, (p, ctx) -> onServer(ctx, ServerPacketHandler::leaveNation));
        r.playToServer(Payloads.DisbandNation.TYPE, Payloads.DisbandNation.CODEC, (p, ctx) -> onServer(ctx, ServerPacketHandler::disbandNation));
        r.playToServer(Payloads.Surrender.TYPE, Payloads.Surrender.CODEC, (p, ctx) -> onServer(ctx, ServerPacketHandler::surrender));
        r.playToServer(Payloads.RequestNationData.TYPE, Payloads.RequestNationData.CODEC, (p, ctx) -> onServer(ctx, ServerPacketHandler::requestNationData));

        // Server -> Client. Handlers live in NeoForgeClient and run on the
        // main thread via enqueueWork.
        r.playToClient(Payloads.SyncNationData.TYPE, Payloads.SyncNationData.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> NeoForgeClient.handleNationSync(p)));
        r.playToClient(Payloads.SyncNationsList.TYPE, Payloads.SyncNationsList.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> NeoForgeClient.handleNationsListSync(p)));
        r.playToClient(Payloads.SyncClaims.TYPE, Payloads.SyncClaims.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> NeoForgeClient.handleClaimsSync(p)));
        r.playToClient(Payloads.Notification.TYPE, Payloads.Notification.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> NeoForgeClient.handleNotification(p)));
    }

    /**
     * Binds a payload type, its codec and a two-argument handler, so each call site gets the
     * queued, player-checked dispatch without repeating it.
     */
    private static <T extends CustomPacketPayload> void toServer(
            PayloadRegistrar r, CustomPacketPayload.Type<T> type,
            StreamCodec<FriendlyByteBuf, T> codec,
            BiConsumer<ServerPlayer, T> handler) {
        r.playToServer(type, codec, (payload, ctx) ->
                ctx.enqueueWork(() -> {
                    // ctx.player() is read inside the queued task; if the sender is not a
                    // ServerPlayer, the payload is dropped with no reply.
                    Player p = ctx.player();
                    if (p instanceof ServerPlayer sp) handler.accept(sp, payload);
                }));
    }

    /**
     * Same flow as toServer, for payloads whose contents are not used: the handler receives only
     * the sending player.
     */
    private static void onServer(IPayloadContext ctx, Consumer<ServerPlayer> handler) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (p instanceof ServerPlayer sp) handler.accept(sp);
        });
    }
}
