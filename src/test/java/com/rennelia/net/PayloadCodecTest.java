/*
 * Sends one sample of each payload record through its own codec and back. It checks that the
 * decoded record equals the sample with no bytes left in the buffer. roundTrip finds the codec
 * reflectively as the public static CODEC field of the payload's class, so each payload must
 * declare one under that name. The sample classes are compared with every public record in
 * Payloads that implements CustomPacketPayload, so a new payload without a sample fails. Strings
 * just over a length limit must throw, on encode for CreateNation and on decode for
 * SetNationColor.
 */
package com.rennelia.net;

import com.rennelia.nation.NationPermission;
import com.rennelia.nation.NationRole;
import com.rennelia.net.Payloads.*;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/** Every payload crosses its codec unchanged, with nothing left over; strings over a limit are refused. */
class PayloadCodecTest {
    private static final UUID U1 = UUID.randomUUID(), U2 = UUID.randomUUID();

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(T p) throws ReflectiveOperationException {
        // get(null) works because CODEC is static; the cast is unchecked, hence the suppression.
        StreamCodec<FriendlyByteBuf, T> codec = (StreamCodec<FriendlyByteBuf, T>) p.getClass().getField("CODEC").get(null);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        codec.encode(buf, p);
        T back = codec.decode(buf);
        // Bytes left over mean encode wrote something that decode never read.
        assertEquals(0, buf.readableBytes(), p.getClass().getSimpleName() + " left bytes unread");
        return back;
    }

    @Test
    void everyPayloadRoundTrips() throws ReflectiveOperationException {
        // Accented, symbol and CJK characters take several bytes each in UTF-8, so a codec that
        // confuses chars with bytes shows up here.
        String name = "Ñáção ⚔ 国";
        List<CustomPacketPayload> samples = List.of(
                new CreateNation(name), new InvitePlayer("bob_01"), new KickPlayer(U1),
                new SetRole(U1, NationRole.MEMBER), new LeaveNation(), new DisbandNation(),
                new AcceptInvite(U1, false), new RequestNationData(), new DeclareWar(U2, 1_700_000_123_456L),
                new RespondWar(U2, true), new Surrender(), new AllyAction(U1, AllyAction.Action.SURRENDER),
                new ClaimChunk(-3, -1_875_000, true), new SetNationColor("Dark Purple"),
                new SetMemberPermission(U2, NationPermission.FORCELOAD, false), new ToggleForceload(-1, 0),
                new SyncNationData(U1, name, "Gold",
                        List.of(new MemberData(U1, "alice", NationRole.LEADER, EnumSet.allOf(NationPermission.class)),
                                new MemberData(U2, "bob", NationRole.MEMBER, Set.of(NationPermission.UNCLAIM))),
                        List.of(new InviteData(U2, "Carthage")), 12, 500),
                new SyncNationsList(List.of(new NationEntry(U1, name, "Red", 3, 8, 1_700_000_000_000L),
                        new NationEntry(U2, "B", "Blue", 1, 0, 0L))),
                new SyncClaims(List.of(new ClaimEntry(U1, name, "Aqua",
                        Map.of("minecraft:overworld", Set.of(-1L, 0x00000001_FFFFFFFFL), "minecraft:the_end", Set.of()),
                        Map.of("minecraft:overworld", Set.of(-1L))))),
                new Notification(Notification.NotificationType.KICKED, name));

        Set<Class<?>> covered = samples.stream().map(Object::getClass).collect(Collectors.toSet());
        Set<Class<?>> all = Arrays.stream(Payloads.class.getClasses())
                .filter(c -> c.isRecord() && CustomPacketPayload.class.isAssignableFrom(c)).collect(Collectors.toSet());
        assertEquals(all, covered, "every payload has a sample");
        // Record equality compares every component, and the Set and Map components compare without
        // regard to order.
        for (CustomPacketPayload p : samples) assertEquals(p, roundTrip(p));

        assertThrows(RuntimeException.class, () -> roundTrip(new CreateNation("x".repeat(65))));
        FriendlyByteBuf tooLong = new FriendlyByteBuf();
        // Written with a limit of 100 so the writer accepts it and only the decoder's own limit is
        // tested.
        tooLong.writeUtf("x".repeat(33), 100);
        assertThrows(RuntimeException.class, () -> SetNationColor.CODEC.decode(tooLong));
    }

    @Test
    void syncForPlayerWithoutNation() throws ReflectiveOperationException {
        SyncNationData p = SyncNationData.withoutNation(List.of(new InviteData(U1, "Rome"), new InviteData(U2, "Carthage")));
        assertEquals(p, roundTrip(p));
        // An empty invite list must survive too, not only a non-empty one.
        assertEquals(SyncNationData.withoutNation(List.of()), roundTrip(SyncNationData.withoutNation(List.of())));
    }
}
