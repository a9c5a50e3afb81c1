/*
 * Round-trips three network payloads through their stream codecs and checks that every field
 * survives. A shared helper writes each payload into one buffer, reads it back from the same
 * buffer and requires that no bytes are left over. The tests cover block positions at extreme
 * coordinates, a byte array, a config payload whose out-of-range values are clamped, and a
 * menu-opening payload compared field by field.
 */
package com.lanrerex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import org.junit.jupiter.api.Test;

class PayloadCodecTest {

    /**
     * Encodes and then decodes on one buffer, so the reader starts where the writer began. The
     * isReadable check fails when a decoder reads fewer bytes than its encoder wrote, such as a
     * skipped field or a length written but not used.
     */
    private static <T> T roundTrip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(null);
        codec.encode(buf, value);
        T decoded = codec.decode(buf);
        assertFalse(buf.isReadable(), "bytes left after decoding");
        return decoded;
    }

    @Test
    void pathSyncKeepsNodesAndActions() {
        // The nodes include a negative y and x = -30,000 with y = 319, so sign handling and large
        // values in the position encoding are both exercised; the two action bytes check the array
        // length.
        var pkt = new LanrerexNetwork.S2CSyncBotPathPacket(42,
                List.of(new BlockPos(1, -60, 3), new BlockPos(-30_000, 319, 12_345)), new byte[]{2, 7});
        var back = roundTrip(LanrerexNetwork.S2CSyncBotPathPacket.STREAM_CODEC, pkt);
        assertEquals(42, back.entityId());
        assertEquals(pkt.nodes(), back.nodes());
        assertArrayEquals(pkt.actions(), back.actions());
    }

    @Test
    void botConfigKeepsEveryFieldAndClampsRanges() {
        // The 9.0f after the morph id is out of range. The second assertion shows it comes back as
        // 2.5f, while the whole-record equality shows every other field is kept as sent.
        var pkt = new LanrerexNetwork.C2SUpdateBotConfigPacket(7, "Alex", "Steve", 3, 1, (byte) 0x5A,
                "minecraft:zombie", 9.0f, true, 1.2f, 4.5f, 2, 0b1011, 1, 4, 2, true, 5, "FOLLOW");
        var back = roundTrip(LanrerexNetwork.C2SUpdateBotConfigPacket.STREAM_CODEC, pkt);
        assertEquals(pkt, back);
        assertEquals(2.5f, back.customScale());
    }

    @Test
    void openBotInventoryKeepsEveryField() {
        var pkt = new LanrerexNetwork.OpenBotInvPayload(9, "Alex", 12, "TANK", 18, 20, 7, 15, true, false);
        assertEquals(pkt, roundTrip(LanrerexNetwork.OpenBotInvPayload.STREAM_CODEC, pkt));
    }
}
