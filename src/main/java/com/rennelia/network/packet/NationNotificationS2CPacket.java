/*
 * A server-to-client pop-up carrying an event kind and a nation name. The kind travels as its enum
 * ordinal, so client and server must list the constants in the same order. On arrival, handle
 * passes the packet to ClientPacketHandler inside queued work, and only when running on the client
 * side.
 */
package com.rennelia.network.packet;

import com.rennelia.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: in-game pop-up notification for war / ally / peace events.
 * Sent to all online members of the affected nation.
 */
public class NationNotificationS2CPacket {

    /**
     * Adding or reordering constants changes the ordinals and so changes what existing values mean
     * on the wire.
     */
    public enum Type { WAR, ALLY, PEACE }

    public final Type type;
    public final String nationName;

    public NationNotificationS2CPacket(Type type, String nationName) {
        this.type = type;
        this.nationName = nationName;
    }

    public NationNotificationS2CPacket(FriendlyByteBuf buf) {
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException here.
        this.type = Type.values()[buf.m_130242_()];
        this.nationName = buf.m_130136_(64);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(type.ordinal());
        buf.m_130072_(nationName, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        ctx.enqueueWork(() ->
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ClientPacketHandler.handleNotification(this)));
        ctx.setPacketHandled(true);
    }
}
