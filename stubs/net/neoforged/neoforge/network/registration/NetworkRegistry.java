// Stand-in for NeoForge's NetworkRegistry: the registered payloads, and the connection between the one client
// and the integrated server. Each payload crosses as bytes: encoded with its codec, decoded into a copy that the
// other side's handler gets. The last payload of each type sent to each player is kept, so that a host can give
// a player's client again what the server sent it.
package net.neoforged.neoforge.network.registration;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class NetworkRegistry {
    private record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {}

    private static final Map<ResourceLocation, Registration<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Registration<?>> TO_CLIENT = new HashMap<>();
    private static final Map<UUID, Map<ResourceLocation, CustomPacketPayload>> SENT = new HashMap<>();

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<ResourceLocation, Registration<?>> map = toServer ? TO_SERVER : TO_CLIENT;
        if (map.containsKey(type.id())) throw new IllegalStateException("Payload " + type.id() + " is already registered");
        map.put(type.id(), new Registration<>(codec, handler, version));
    }

    /** Hands the payload, sent by the given player's client, to its server handler. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(TO_SERVER, transfer(TO_SERVER, payload), sender);
    }

    /**
     * Sends the payload to a player: kept as the last of its type, and, if that player's client is the one
     * running, handled on the client's main thread when it next runs its tasks (and still runs that player).
     */
    public static void sendToPlayer(ServerPlayer target, CustomPacketPayload payload) {
        CustomPacketPayload copy = transfer(TO_CLIENT, payload);
        SENT.computeIfAbsent(target.getUUID(), k -> new LinkedHashMap<>()).put(payload.type().id(), copy);
        Minecraft mc = Minecraft.getInstance();
        if (runs(mc, target)) mc.execute(() -> {
            if (runs(mc, target)) deliver(TO_CLIENT, copy, mc.player);
        });
    }

    private static boolean runs(Minecraft mc, ServerPlayer target) {
        return mc.player != null && mc.player.getUUID().equals(target.getUUID());
    }

    /** The last payload of each type sent to the player, in the order their types were first sent. */
    public static List<CustomPacketPayload> lastSentTo(UUID player) {
        return new ArrayList<>(SENT.getOrDefault(player, Map.of()).values());
    }

    /** Hands a payload to the running client's handler, as if it had just arrived. */
    public static void deliverToClient(CustomPacketPayload payload) {
        deliver(TO_CLIENT, payload, Minecraft.getInstance().player);
    }

    private static Registration<?> find(Map<ResourceLocation, Registration<?>> map, CustomPacketPayload payload) {
        Registration<?> r = map.get(payload.type().id());
        if (r == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for "
                + (map == TO_SERVER ? "the server" : "the client"));
        return r;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> CustomPacketPayload transfer(Map<ResourceLocation, Registration<?>> map, CustomPacketPayload payload) {
        Registration<T> r = (Registration<T>) find(map, payload);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        r.codec().encode(buf, (T) payload);
        T copy = r.codec().decode(buf);
        if (buf.isReadable())
            throw new IllegalStateException("Payload " + payload.type().id() + " was larger than I expected, found "
                    + buf.readableBytes() + " bytes extra");
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<ResourceLocation, Registration<?>> map, CustomPacketPayload payload, Player player) {
        Registration<T> r = (Registration<T>) find(map, payload);
        r.handler().handle((T) payload, new IPayloadContext() {
            @Override
            public Player player() { return player; }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable work) {
                work.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
