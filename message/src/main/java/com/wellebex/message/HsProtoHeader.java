package com.wellebex.message;

/**
 * 15-byte frame header. Bytes 0-2: body length, little-endian; byte 3: XOR of bytes 0-2; byte 4:
 * proto flag (HsSdkMessage.SDK_SYN or SDK_MSG); bytes 5-6: message attribute; bytes 7-10: message
 * id, the function id; bytes 11-14: zero. Attribute and id are little-endian too.
 */
public class HsProtoHeader {
	public static final int HEADER_SIZE = 15;

	private int mBodyLength;
	private byte mProtoFlag;
	private short mMessageAttr;
	private int mMessageId;

	public HsProtoHeader() {
	}

	public HsProtoHeader(byte[] head) throws HsMessageException {
		if (null == head || head.length != HEADER_SIZE) {
			throw new HsMessageException("header size must be " + HEADER_SIZE);
		}
		if (head[3] != (byte) (head[0] ^ head[1] ^ head[2])) {
			throw new HsMessageException("header check byte mismatch");
		}
		mBodyLength = Utils.LittleEndianBytesToInt(head);
		mProtoFlag = head[4];
		mMessageAttr = Utils.getShort(head, 5, true);
		mMessageId = Utils.getInt(head, 7, true);
	}

	public byte[] serialize() {
		byte[] head = new byte[HEADER_SIZE];
		byte[] lens = Utils.intToLittleEndianBytes(mBodyLength);
		System.arraycopy(lens, 0, head, 0, 3);
		head[3] = (byte) (lens[0] ^ lens[1] ^ lens[2]);
		head[4] = mProtoFlag;
		System.arraycopy(Utils.getShortBytes(mMessageAttr, false), 0, head, 5, 2);
		System.arraycopy(Utils.getIntBytes(mMessageId, false), 0, head, 7, 4);
		return head;
	}

	public byte getProtoFlag() {
		return mProtoFlag;
	}

	public void setProtoFlag(byte protoFlag) {
		mProtoFlag = protoFlag;
	}

	public int getBodyLength() {
		return mBodyLength;
	}

	public void setmBodyLength(int bodyLength) {
		mBodyLength = bodyLength;
	}

	public void setMessageAttr(short messageAttr) {
		mMessageAttr = messageAttr;
	}

	public void setMessageId(int messageId) {
		mMessageId = messageId;
	}
}
