// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.TagParser, not the real class: reads the game's text form of NBT (SNBT), as
// commands take item data: {key:value,...}, [value,...], [B;...] [I;...] [L;...], quoted strings and the typed numbers 1b 2s 3 4L 5f 6d
// (true and false as bytes); any other bare word is a string.
package net.minecraft.nbt;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;

public class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE),
            SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE),
            INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)"),
            LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE),
            FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE),
            DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE),
            DOUBLE_BARE = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private final StringReader reader;

    public TagParser(StringReader reader) { this.reader = reader; }

    private static CommandSyntaxException error(String key, StringReader at, Object... args) {
        return new SimpleCommandExceptionType(Component.m_237110_(key, args)).createWithContext(at);
    }

    public CompoundTag readStruct() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) { reader.setCursor(start); throw error("argument.nbt.expected.key", reader); }
            expect(':');
            tag.m_128365_(key, readValue());
            if (!separated()) break;
        }
        expect('}');
        return tag;
    }

    public Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw error("argument.nbt.expected.value", reader);
        char c = reader.peek();
        if (c == '{') return readStruct();
        // Only the third character is checked for ';' here; the game also requires the second not
        // to open a quoted string, so input such as [";",x] reads as a list there but fails as an
        // invalid array here.
        if (c == '[') return reader.canRead(3) && reader.getString().charAt(reader.getCursor() + 2) == ';' ? readArray() : readList();
        if (c == '"' || c == '\'') return StringTag.m_129297_(reader.readQuotedString());
        int start = reader.getCursor();
        String word = reader.readUnquotedString();
        if (word.isEmpty()) { reader.setCursor(start); throw error("argument.nbt.expected.value", reader); }
        return typed(word);
    }

    /** A bare word: the number its form names, true or false as a byte, else a string. */
    private static Tag typed(String word) {
        try {
            String digits = word.substring(0, word.length() - 1);
            if (FLOAT.matcher(word).matches()) return FloatTag.m_128566_(Float.parseFloat(digits));
            if (BYTE.matcher(word).matches()) return ByteTag.m_128266_(Byte.parseByte(digits));
            if (LONG.matcher(word).matches()) return LongTag.m_128882_(Long.parseLong(digits));
            if (SHORT.matcher(word).matches()) return ShortTag.m_129258_(Short.parseShort(digits));
            if (INT.matcher(word).matches()) return IntTag.m_128679_(Integer.parseInt(word));
            if (DOUBLE.matcher(word).matches()) return DoubleTag.m_128500_(Double.parseDouble(digits));
            if (DOUBLE_BARE.matcher(word).matches()) return DoubleTag.m_128500_(Double.parseDouble(word));
        } catch (NumberFormatException outOfRange) {
            return StringTag.m_129297_(word); // as the game: a number too large for its type stays text
        }
        if (word.equalsIgnoreCase("true")) return ByteTag.m_128266_((byte) 1);
        if (word.equalsIgnoreCase("false")) return ByteTag.m_128266_((byte) 0);
        return StringTag.m_129297_(word);
    }

    private ListTag readList() throws CommandSyntaxException {
        expect('[');
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            if (!list.isEmpty() && value.m_7060_() != list.m_7264_()) {
                reader.setCursor(start);
                throw error("argument.nbt.list.mixed", reader, value.m_7060_(), list.m_7264_());
            }
            list.add(value);
            if (!separated()) break;
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        char kind = reader.read();
        reader.skip(); // the ';'
        if ("BIL".indexOf(kind) < 0) { reader.setCursor(reader.getCursor() - 2); throw error("argument.nbt.array.invalid", reader, kind); }
        List<Long> values = new ArrayList<>();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            int wanted = kind == 'B' ? Tag.TAG_BYTE : kind == 'L' ? Tag.TAG_LONG : Tag.TAG_INT;
            if (!(value instanceof NumericTag number) || value.m_7060_() != wanted) {
                reader.setCursor(start);
                throw error("argument.nbt.array.mixed", reader, value.m_7060_(), kind);
            }
            values.add(number.m_7047_());
            if (!separated()) break;
        }
        expect(']');
        if (kind == 'B') { byte[] a = new byte[values.size()]; for (int i = 0; i < a.length; i++) a[i] = values.get(i).byteValue(); return new ArrayTag((byte) Tag.TAG_BYTE_ARRAY, a); }
        if (kind == 'I') return new ArrayTag((byte) Tag.TAG_INT_ARRAY, values.stream().mapToInt(Long::intValue).toArray());
        return new ArrayTag((byte) Tag.TAG_LONG_ARRAY, values.stream().mapToLong(Long::longValue).toArray());
    }

    /** After an entry: true when a ',' follows (another entry comes); else the closing character must. */
    private boolean separated() {
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != ',') return false;
        reader.skip();
        reader.skipWhitespace();
        return true;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
