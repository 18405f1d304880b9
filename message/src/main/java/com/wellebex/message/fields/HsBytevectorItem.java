/*
 * Holds a variable-length byte field encoded as a length prefix followed by the raw bytes. The
 * parsing constructor decodes the length with HsUint32Item, checks it against fixed limits and the
 * remaining buffer, then copies the bytes and sets TotalBytes. serialize writes the length with
 * HsInt32Item and appends mValue.
 */
package com.wellebex.message.fields;

import com.wellebex.message.Utils;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public class HsBytevectorItem extends HsFieldItem {
	/**
	 * Stays null when parsing finds no length or rejects it. Clearing the field through a setter
	 * stores an empty array instead.
	 */
	protected byte[] mValue;

	@Override
	public byte[] getRawData()
	{
		return mValue;
	}

	@Override
	public void setRawData(byte[] raw) {
		// Null and empty input both mark the field absent. Any other array is kept by reference,
		// not copied.
		if(raw==null||raw.length==0) {
			setExist(false);
			mValue = new byte[0];
		}else{
			setExist(true);
			mValue = raw;
		}
	}
	
	@Override
	public String getString() {
		if (mIsExist) {
			return new String(mValue, Charset.forName("UTF-8"));
		}else {
			return null;
		}
	}

	@Override
	public void setString(String str) {
		if(Utils.isEmpty(str)) {
			setExist(false);
			mValue = new byte[0];
		}else {
			super.setString(str);
			mValue = str.getBytes(Charset.forName("UTF-8"));
		}
	}
	
	public HsBytevectorItem()
	{
		fieldType = HsFieldFixedAttr.FieldType.BYTEVECTOR;
	}

	public HsBytevectorItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		super(buffer, offset, fixeAttr, extAttr);
		HsInt32Item item = new HsUint32Item(buffer,offset,null,null);
		if(item.isExist()) {
			offset+=item.TotalBytes;
			// Rejects a declared length above 1048576 bytes, or a prefix whose TotalBytes exceeds
			// 16 MiB.
			if ((item.getInt32() > 1024 * 1024) || (item.TotalBytes > 1024 * 1024 * 16)) 
			{
				System.out.println(LogUtils.getInstance().getNowTimer()+"field id="+(fixeAttr==null?"":fixeAttr.getId())+",fiedl name="+(fixeAttr==null?"":fixeAttr.getName())+",size="+item.getInt32()+",filed total="+item.TotalBytes+"too big!");
				return;
			}
			if (item.getInt32() < 0 || offset > buffer.length || item.getInt32() > buffer.length - offset)
			{
				System.out.println(LogUtils.getInstance().getNowTimer()+"field id="+(fixeAttr==null?"":fixeAttr.getId())+",fiedl name="+(fixeAttr==null?"":fixeAttr.getName())+",size="+item.getInt32()+",buffer remain="+(buffer.length - offset)+" invalid size!");
				return;
			}
			// A length that is too big or beyond the buffer leaves the field absent.
			mIsExist = true;
			mValue = new byte[item.getInt32()];
			System.arraycopy(buffer, offset, mValue, 0, item.getInt32());
			// For example, a one-byte prefix holding 5 at offset 10 copies buffer[11..15] and sets
			// TotalBytes to 6.
			TotalBytes = item.getInt32() + item.TotalBytes;
		}
	}
	
	@Override
	public byte[] serialize(HsFieldPresence presence) {
		// The presence argument is not read: the length is always encoded as mandatory. A null
		// mValue gives an empty array.
		if (null != mValue) {
			HsInt32Item lengthItem = new HsInt32Item();
			lengthItem.setInt32(mValue.length);
			byte[] lengthBytes = lengthItem.serialize(HsFieldPresence.mandatory);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				bos.write(lengthBytes);
				bos.write(mValue);
				return bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return new byte[0];
	}


	@Override
	public HsFieldItem cloneField() {
		HsBytevectorItem cloneItem = new HsBytevectorItem();
		cloneItem.fieldType = this.fieldType;
		cloneItem.mIsExist = this.mIsExist;
		if (null!=this.mValue) {
			// Copies the array so that later edits to either item stay separate.
			cloneItem.mValue = mValue.clone();
		}
		cloneItem.TotalBytes = this.TotalBytes;
		return cloneItem;
	}
}
