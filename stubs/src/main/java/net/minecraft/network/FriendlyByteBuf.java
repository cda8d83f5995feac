// Stand-in for Minecraft 1.20.1: net.minecraft.network.FriendlyByteBuf, as the mod uses it: Minecraft's packet encodings
// written to and read back from a real Netty ByteBuf. Not the real class.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class FriendlyByteBuf {
    private final ByteBuf source;
    public FriendlyByteBuf(ByteBuf source) { this.source = source; }
    public ByteBuf unwrap() { return source; }

    public FriendlyByteBuf writeInt(int v) { source.writeInt(v); return this; }
    public int readInt() { return source.readInt(); }
    public FriendlyByteBuf writeLong(long v) { source.writeLong(v); return this; }
    public long readLong() { return source.readLong(); }
    public FriendlyByteBuf writeFloat(float v) { source.writeFloat(v); return this; }
    public float readFloat() { return source.readFloat(); }
    public FriendlyByteBuf writeDouble(double v) { source.writeDouble(v); return this; }
    public double readDouble() { return source.readDouble(); }
    public FriendlyByteBuf writeBoolean(boolean v) { source.writeBoolean(v); return this; }
    public boolean readBoolean() { return source.readBoolean(); }
    public FriendlyByteBuf writeByte(int v) { source.writeByte(v); return this; }
    public byte readByte() { return source.readByte(); }
    public short readUnsignedByte() { return source.readUnsignedByte(); }
    public FriendlyByteBuf writeShort(int v) { source.writeShort(v); return this; }
    public short readShort() { return source.readShort(); }
    public FriendlyByteBuf writeBytes(byte[] b) { source.writeBytes(b); return this; }
    public FriendlyByteBuf writeBytes(ByteBuf b) { source.writeBytes(b); return this; }
    public FriendlyByteBuf writeBytes(FriendlyByteBuf b) { source.writeBytes(b.source); return this; }
    public FriendlyByteBuf readBytes(byte[] into) { source.readBytes(into); return this; }
    public boolean isReadable() { return source.isReadable(); }
    public int readableBytes() { return source.readableBytes(); }
    public int readerIndex() { return source.readerIndex(); }
    public int writerIndex() { return source.writerIndex(); }
    public boolean release() { return source.release(); }

    public FriendlyByteBuf m_130130_(int value) {
        while ((value & -128) != 0) { source.writeByte(value & 127 | 128); value >>>= 7; }
        source.writeByte(value); return this;
    }
    public int m_130242_() {
        int value = 0, shift = 0; byte b;
        do { b = source.readByte(); value |= (b & 127) << shift; shift += 7; if (shift > 35) throw new DecoderException("VarInt too big"); } while ((b & 128) != 0);
        return value;
    }
    public FriendlyByteBuf m_130103_(long value) {
        while ((value & -128L) != 0L) { source.writeByte((int) (value & 127L) | 128); value >>>= 7; }
        source.writeByte((int) value); return this;
    }
    public long m_130258_() {
        long value = 0; int shift = 0; byte b;
        do { b = source.readByte(); value |= (long) (b & 127) << shift; shift += 7; if (shift > 70) throw new DecoderException("VarLong too big"); } while ((b & 128) != 0);
        return value;
    }
    public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, 32767); }
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        if (s.length() > maxLength) throw new EncoderException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        m_130130_(b.length); source.writeBytes(b); return this;
    }
    public String m_130277_() { return m_130136_(32767); }
    public String m_130136_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength * 3) throw new DecoderException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0) throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        byte[] b = new byte[n]; source.readBytes(b);
        String s = new String(b, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new DecoderException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }
    public FriendlyByteBuf m_130087_(byte[] b) { m_130130_(b.length); source.writeBytes(b); return this; }
    public byte[] m_130101_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength) throw new DecoderException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
        byte[] b = new byte[n]; source.readBytes(b); return b;
    }
    public FriendlyByteBuf m_130085_(ResourceLocation id) { return m_130070_(id.toString()); }
    public ResourceLocation m_130281_() { return new ResourceLocation(m_130136_(32767)); }
    public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }
    public <T extends Enum<T>> T m_130066_(Class<T> type) { return type.getEnumConstants()[m_130242_()]; }
    public FriendlyByteBuf m_130077_(UUID id) { source.writeLong(id.getMostSignificantBits()); source.writeLong(id.getLeastSignificantBits()); return this; }
    public UUID m_130259_() { return new UUID(source.readLong(), source.readLong()); }
    public FriendlyByteBuf m_130064_(BlockPos pos) { source.writeLong(pos.m_121878_()); return this; }
    public BlockPos m_130135_() { return BlockPos.m_122022_(source.readLong()); }
    public FriendlyByteBuf m_130083_(Component c) { return m_130072_(Component.Serializer.m_130703_(c), 262144); }
    public Component m_130238_() { return Component.Serializer.m_130701_(m_130136_(262144)); }
    public FriendlyByteBuf m_130079_(CompoundTag tag) {
        if (tag == null) { source.writeByte(0); return this; }
        try { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); NbtIo.m_128955_(tag, new DataOutputStream(bytes)); source.writeBytes(bytes.toByteArray()); }
        catch (IOException e) { throw new EncoderException(e); }
        return this;
    }
    /**
     * The game reads a packet's tag against a fixed size budget of 2097152 and a depth limit,
     * throwing past either; this stub reads a tag of any size or depth.
     */
    public CompoundTag m_130260_() {
        int start = source.readerIndex();
        if (source.readByte() == 0) return null;
        source.readerIndex(start);
        try {
            byte[] rest = new byte[source.readableBytes()]; source.getBytes(start, rest);
            ByteArrayInputStream in = new ByteArrayInputStream(rest);
            CompoundTag tag = NbtIo.m_128928_(new DataInputStream(in));
            source.readerIndex(start + rest.length - in.available());
            return tag;
        } catch (IOException e) { throw new DecoderException(e); }
    }
    /** A presence flag, then the value if there is one. */
    public <T> void m_236821_(T value, BiConsumer<FriendlyByteBuf, T> writer) { writeBoolean(value != null); if (value != null) writer.accept(this, value); }
    public <T> T m_236868_(Function<FriendlyByteBuf, T> reader) { return readBoolean() ? reader.apply(this) : null; }
    /** An item stack: presence flag, item id, count and tag. */
    public FriendlyByteBuf m_130055_(net.minecraft.world.item.ItemStack stack) {
        if (stack.m_41619_()) { writeBoolean(false); return this; }
        writeBoolean(true);
        // The item goes out as its registry name in a string, read back by m_130281_; the game
        // writes the item's numeric registry id as a VarInt, so these bytes differ from the real
        // packet encoding.
        m_130085_(net.minecraft.core.registries.BuiltInRegistries.registry(net.minecraft.core.registries.Registries.f_256913_).m_7981_(stack.m_41720_()));
        writeByte(stack.m_41613_());
        m_130079_(stack.m_41783_());
        return this;
    }
    public net.minecraft.world.item.ItemStack m_130267_() {
        if (!readBoolean()) return net.minecraft.world.item.ItemStack.f_41583_;
        net.minecraft.world.item.Item item = net.minecraft.core.registries.BuiltInRegistries.<net.minecraft.world.item.Item>registry(net.minecraft.core.registries.Registries.f_256913_).m_7745_(m_130281_());
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(item, readByte());
        stack.m_41751_(m_130260_());
        return stack;
    }
    public <T> void m_236828_(Collection<T> items, BiConsumer<FriendlyByteBuf, T> writer) { m_130130_(items.size()); for (T t : items) writer.accept(this, t); }
    public <T> List<T> m_236845_(Function<FriendlyByteBuf, T> reader) {
        int n = m_130242_(); List<T> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) out.add(reader.apply(this));
        return out;
    }
}
