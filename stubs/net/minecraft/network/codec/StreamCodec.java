// Stand-in for Minecraft 1.21.1's StreamCodec: an encoder and decoder of one type.
package net.minecraft.network.codec;

public interface StreamCodec<B, V> extends StreamDecoder<B, V>, StreamEncoder<B, V> {

    static <B, V> StreamCodec<B, V> of(StreamEncoder<B, V> encoder, StreamDecoder<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) { return decoder.decode(buffer); }

            @Override
            public void encode(B buffer, V value) { encoder.encode(buffer, value); }
        };
    }

    /** Writes nothing and decodes to the one value; encoding any other value fails. */
    static <B, V> StreamCodec<B, V> unit(V expected) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buffer) { return expected; }

            @Override
            public void encode(B buffer, V value) {
                if (!value.equals(expected))
                    throw new IllegalStateException("Can't encode '" + value + "', expected '" + expected + "'");
            }
        };
    }
}
