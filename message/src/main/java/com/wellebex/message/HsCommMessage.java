/*
 * Pairs a header record with a body record and uses the factory's templates to convert between
 * them and bytes. The parsing constructor reads the header first. It then uses the header's
 * business id, function id and package type to fetch the body template, and parses the body from
 * the byte just after the header. A message built without bytes starts from the header template
 * and an empty body. serialize looks up the body template again from the current header values and
 * concatenates header bytes and body bytes.
 */
package com.wellebex.message;

import com.wellebex.message.fields.HsFieldItem;
import com.wellebex.message.fields.HsNoneItem;
import com.wellebex.message.template.HsRecordTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class HsCommMessage {

	public byte[] getMessageBuffer() {
		return mBuffer;
	}

	HsCommHeaderRecord mHeader;
	HsCommRecord mBody;

	HSMessageFoctory mFoctory;
	byte[] mBuffer;

	public HsCommMessage(byte[] buffer, HSMessageFoctory foctory) {
		this(foctory);
		this.mBuffer = buffer;

		// 先解析头，再根据头中的业务号、功能号和包类型取得模板解析体。
		mHeader.startParse(buffer);
		int bizId = this.mHeader.getBizId();
		int funcId = mHeader.getFuncId();
		int type = mHeader.getPackageType();
		HsRecordTemplate bodyTpl = foctory.getTemplate(bizId, funcId, type);

		// The body is parsed only when bytes remain after the header and a template exists;
		// otherwise mBody stays the empty record created by the delegated constructor.
		if (buffer.length > mHeader.totalBytes && null != bodyTpl) {
			mBody = new HsCommRecord(buffer, mHeader.totalBytes, bodyTpl);
		}
	}

	public HsCommMessage(HSMessageFoctory foctory) {
		mFoctory = foctory;
		HsRecordTemplate headerTemplate = foctory.getHeaderTemplate();
		mHeader = new HsCommHeaderRecord();
		mHeader.setTemplate(headerTemplate);
		this.getBodyRecord();
	}

	public static final int ERROR_NO_TAG = 20016;
	public static final int ERROR_INFO_TAG = 20017;

	public byte[] serialize() {
		HsRecordTemplate bodyTemplate = mFoctory.getTemplate(
				this.getBizId(), getFuncId(), getPackageType());
		mBody.setTemplate(bodyTemplate);

		byte[] head = mHeader.serialize();
		byte[] body = mBody.serialize();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			bos.write(head);
			bos.write(body);

			return bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Reached only when writing to the in-memory stream throws, and the caller then gets null.
		return null;
	}

	public int getBizId() {
		return mHeader.getBizId();
	}

	public void setBizId(int bizId) {

		mHeader.setBizId(bizId);
	}

	public int getFuncId() {
		return mHeader.getFuncId();
	}

	public void setFuncId(int funcId) {
		this.mHeader.setFuncId(funcId);
	}

	public int getPackageType() {
		return mHeader.getPackageType();
	}

	public void setPackageType(int packageType) {

		mHeader.setPackageType(packageType);
	}

	public HsCommRecord getBodyRecord() {
		if (null == mBody) {
			mBody = new HsCommRecord();
		}
		return mBody;
	}

	public HsCommHeaderRecord getHeaderRecord() {
		if (null == mHeader) {
			mHeader = new HsCommHeaderRecord();
		}
		return mHeader;
	}

	public long SequenceNo;

	public long getErrorNo() {
		if (null == mBody) {
			// Integer.MIN_VALUE stands for no error number, both when there is no body and when
			// the field is missing.
			return Integer.MIN_VALUE;
		}
		HsFieldItem fieldItem = mBody.getItemByFieldId(ERROR_NO_TAG);
		if (HsNoneItem.NoneItem != fieldItem) {
			return fieldItem.getUint32();
		}
		return Integer.MIN_VALUE;
	}

	public String getErrorInfo() {
		if (null == mBody) {
			return null;
		}
		HsFieldItem fieldItem = mBody.getItemByFieldId(ERROR_INFO_TAG);
		if (HsNoneItem.NoneItem != fieldItem) {
			return fieldItem.getString();
		}
		return null;
	}
}
