// Stand-in for Minecraft's net.minecraft.network.PacketByteBuf (intermediary class_2540): a netty buffer with
// Minecraft's var-ints, strings, ids, UUIDs and block positions. The game's covariant overrides of
// ByteBuf's writers (method_53002 writeInt …) return this buffer. It reads and writes through netty's
// DuplicatedByteBuf (own indexes over the parent's bytes) instead of delegating each ByteBuf method.
package net.minecraft;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_2540 extends DuplicatedByteBuf {
    private static final int DEFAULT_MAX_STRING_LENGTH = 32767;

    public class_2540(ByteBuf parent) {
        super(parent);
    }

    public class_2540 method_10804(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
        return this;
    }

    public int method_10816() {
        int value = 0;
        int shift = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << shift;
            shift += 7;
            if (shift > 35) {
                throw new IllegalStateException("VarInt too big");
            }
        } while ((current & 128) != 0);
        return value;
    }

    public class_2540 method_10813(byte[] array) {
        method_10804(array.length);
        writeBytes(array);
        return this;
    }

    public byte[] method_10795() {
        return method_10803(readableBytes());
    }

    public byte[] method_10803(int maxSize) {
        int length = method_10816();
        if (length > maxSize) {
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + maxSize);
        }
        byte[] array = new byte[length];
        readBytes(array);
        return array;
    }

    public class_2540 method_10814(String string) {
        return method_10788(string, DEFAULT_MAX_STRING_LENGTH);
    }

    /**
     * Oversized strings throw IllegalArgumentException here, and method_10800 throws
     * IllegalStateException for oversized or negative lengths, while Minecraft's buffer throws
     * netty's EncoderException and DecoderException, so code that catches those will not catch
     * these.
     */
    public class_2540 method_10788(String string, int maxLength) {
        if (string.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + string.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        method_10804(bytes.length);
        writeBytes(bytes);
        return this;
    }

    public String method_19772() {
        return method_10800(DEFAULT_MAX_STRING_LENGTH);
    }

    public String method_10800(int maxLength) {
        int length = method_10816();
        if (length > maxLength * 3) {
            throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
        }
        if (length < 0) {
            throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        }
        String string = toString(readerIndex(), length, StandardCharsets.UTF_8);
        readerIndex(readerIndex() + length);
        if (string.length() > maxLength) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + string.length() + " > " + maxLength + ")");
        }
        return string;
    }

    public class_2540 method_10812(class_2960 id) {
        return method_10814(id.toString());
    }

    public class_2960 method_10810() {
        return class_2960.method_60654(method_10800(DEFAULT_MAX_STRING_LENGTH));
    }

    public class_2540 method_10797(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    public UUID method_10790() {
        return new UUID(readLong(), readLong());
    }

    public class_2540 method_10807(class_2338 pos) {
        writeLong(pos.method_10063());
        return this;
    }

    public class_2338 method_10811() {
        return class_2338.method_10092(readLong());
    }

    public class_2540 method_53002(int value) {
        writeInt(value);
        return this;
    }

    public class_2540 method_52964(boolean value) {
        writeBoolean(value);
        return this;
    }

    public class_2540 method_52974(long value) {
        writeLong(value);
        return this;
    }

    public class_2540 method_52940(double value) {
        writeDouble(value);
        return this;
    }

    public class_2540 method_52952(int index, byte[] destination) {
        getBytes(index, destination);
        return this;
    }
}
