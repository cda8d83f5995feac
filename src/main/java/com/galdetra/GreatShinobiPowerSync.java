/*
 * Serializes a map of power definitions into a network buffer and strictly validates the
 * compressed form on read. The map is first written to a scratch buffer as an int count followed
 * by id and definition pairs. Below the compression threshold those bytes are copied out
 * unchanged; otherwise SENTINEL, MAGIC and the raw length go ahead of the deflated bytes. In the
 * compressed case readTail begins at MAGIC, inflates to exactly the declared size and decodes into
 * the empty map; in the uncompressed case it only checks that no bytes remain.
 */
package com.galdetra;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.threetag.palladium.power.Power;

/** Conditional, bounded compression for synchronized power definitions. */
public final class GreatShinobiPowerSync {
    /**
     * A map size is never negative, so a first int of -1 tells a compressed payload apart from a
     * plain count.
     */
    public static final int SENTINEL = -1;
    public static final int MAGIC = 0x53485031;
    public static final int MAX_RAW_BYTES = 16 * 1024 * 1024;
    public static final int MAX_COMPRESSED_BYTES = 1_000_000;
    /**
     * Raw payloads of 262,144 bytes or more are compressed; smaller ones are written as-is.
     */
    private static final int COMPRESS_AT = 256 * 1024;

    private GreatShinobiPowerSync() {}

    public static void write(Map<ResourceLocation, Power> powers, FriendlyByteBuf output) {
        // Small payloads are written as-is; larger ones get a sentinel, magic and length header.
        FriendlyByteBuf raw = new FriendlyByteBuf(Unpooled.buffer(8192, MAX_RAW_BYTES));
        try {
            raw.writeInt(powers.size());
            powers.forEach((id, power) -> {
                raw.m_130085_(id); power.toBuffer(raw);
            });
            int rawLength = raw.readableBytes();
            if (rawLength > MAX_RAW_BYTES)
                throw new EncoderException("Power definitions exceed the bounded sync size");
            if (rawLength < COMPRESS_AT) { output.writeBytes(raw); return; }

            byte[] bytes = new byte[rawLength]; raw.readBytes(bytes);
            byte[] compressed = compress(bytes);
            // Header layout: 4-byte sentinel, 4-byte magic, 4-byte raw length, then the compressed
            // array.
            output.writeInt(SENTINEL); output.writeInt(MAGIC);
            output.writeInt(rawLength); output.m_130087_(compressed);
        } finally {
            // The scratch buffer is released whether encoding returns early, compresses or throws.
            raw.release();
        }
    }

    public static void readTail(FriendlyByteBuf input, Map<ResourceLocation, Power> powers, boolean compressed) {
        if (!compressed) {
            if (input.isReadable()) throw new DecoderException("Trailing legacy power sync bytes");
            return;
        }
        // The map must be empty because every entry comes from the compressed body. The minimum of
        // 9 bytes is 4 for MAGIC, 4 for the length and at least 1 more for the array.
        if (!powers.isEmpty() || input.readableBytes() < 9 || input.readInt() != MAGIC)
            throw new DecoderException("Invalid compressed power sync header");
        int uncompressed = input.readInt();
        // The raw form always starts with the 4-byte count, so fewer than 4 bytes cannot be valid.
        if (uncompressed < 4 || uncompressed > MAX_RAW_BYTES)
            throw new DecoderException("Invalid decompressed power definition size");
        byte[] compressedBytes = input.m_130101_(MAX_COMPRESSED_BYTES);
        if (input.isReadable()) throw new DecoderException("Trailing compressed power sync bytes");
        byte[] raw = inflate(compressedBytes, uncompressed);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.wrappedBuffer(raw));
        try {
            int size = buffer.readInt();
            // Counts above 4096 are rejected before any entry is parsed.
            if (size < 0 || size > 4096) throw new DecoderException("Invalid synchronized power count");
            for (int index = 0; index < size; index++) {
                ResourceLocation id = buffer.m_130281_();
                // A non-null previous value means the id occurred twice.
                if (powers.put(id, Power.fromBuffer(id, buffer)) != null)
                    throw new DecoderException("Duplicate synchronized power " + id);
            }
            if (buffer.isReadable()) throw new DecoderException("Trailing decompressed power definition bytes");
        } finally { buffer.release(); }
    }

    private static byte[] compress(byte[] raw) {
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(raw); deflater.finish();
            var out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                int count = deflater.deflate(chunk);
                // Zero output before finishing is treated as a stall instead of looping forever.
                if (count == 0)
                    throw new EncoderException("Power definition compressor stalled");
                // The check comes before writing, so out never exceeds MAX_COMPRESSED_BYTES: at
                // 995,000 bytes, a further 8,192-byte chunk is refused.
                if (out.size() + count > MAX_COMPRESSED_BYTES)
                    throw new EncoderException("Compressed power sync exceeds the payload budget");
                out.write(chunk, 0, count);
            }
            return out.toByteArray();
        } finally { deflater.end(); }
    }

    /**
     * Rejects any stream that inflates to fewer or more bytes than exactSize, or that has input
     * left after its end.
     */
    private static byte[] inflate(byte[] compressed, int exactSize) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            byte[] result = new byte[exactSize]; int written = 0;
            while (written < result.length && !inflater.finished()) {
                int count = inflater.inflate(result, written, result.length - written);
                // Zero progress before the stream finishes means it needs more input or a
                // dictionary, neither of which this payload can supply.
                if (count == 0) throw new DecoderException("Truncated or invalid compressed power definitions");
                written += count;
            }
            // The buffer is full but the stream is not finished, so a one-byte probe checks for
            // more output. A 310,000-byte stream declared as 300,000 fails here, while a
            // 290,000-byte stream ends early and fails the next check.
            if (written == result.length && !inflater.finished() &&
                    inflater.inflate(new byte[1]) != 0)
                throw new DecoderException("Power definitions exceed their declared size");
            // The getRemaining check also catches extra bytes after the end of the deflate stream.
            if (written != result.length || !inflater.finished() || inflater.getRemaining() != 0)
                throw new DecoderException("Mismatched compressed power definition size");
            return result;
        } catch (DataFormatException exception) {
            throw new DecoderException("Invalid compressed power definitions", exception);
        } finally { inflater.end(); }
    }
}
