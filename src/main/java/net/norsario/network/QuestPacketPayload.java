/*
 * Holds a packet buffer's readable bytes as an array under one payload id. The codec writes and
 * reads that array, and buf() wraps it for reading.
 */
package net.norsario.network;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class QuestPacketPayload implements class_8710 {
	private final class_8710.class_9154<QuestPacketPayload> id;
	private final byte[] data;

	public QuestPacketPayload(class_8710.class_9154<QuestPacketPayload> id, class_2540 buf) {
		this(id, copyReadableBytes(buf));
	}

	private QuestPacketPayload(class_8710.class_9154<QuestPacketPayload> id, byte[] data) {
		this.id = id;
		this.data = data == null ? new byte[0] : data;
	}

	public static class_9139<class_9129, QuestPacketPayload> codec(class_8710.class_9154<QuestPacketPayload> id) {
		return class_9139.method_56438(
				(value, buf) -> buf.method_10813(value.data),
				buf -> new QuestPacketPayload(id, buf.method_10795()));
	}

	/**
	 * Each call returns a new wrapper over the same array, so reading one does not move another's
	 * index.
	 */
	public class_2540 buf() {
		return new class_2540(Unpooled.wrappedBuffer(data));
	}

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return id;
	}

	private static byte[] copyReadableBytes(class_2540 buf) {
		if (buf == null || !buf.isReadable()) {
			return new byte[0];
		}
		byte[] bytes = new byte[buf.readableBytes()];
		// Copies from readerIndex without advancing it, so the source buffer stays readable.
		buf.method_52952(buf.readerIndex(), bytes);
		return bytes;
	}
}
