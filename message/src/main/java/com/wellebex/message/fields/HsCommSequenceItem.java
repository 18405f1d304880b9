/*
 * Holds a repeated group of HsCommRecord entries, encoded as a record count followed by each
 * record in turn. The parsing constructor reads the count with HsUint32Item, then builds the
 * records one after another, advancing both the offset and TotalBytes by each record's totalBytes.
 * serialize writes the count and then each record's own serialization. When setRecordTemplate has
 * been called, its template is given to records made by newRecord and to every record at serialize
 * time.
 */
package com.wellebex.message.fields;

import com.wellebex.message.HsCommRecord;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.template.HsRecordTemplate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class HsCommSequenceItem extends HsFieldItem {
	ArrayList<HsCommRecord> mRecords;
	private HsRecordTemplate mRecordTemplate;
	
	public void setRecordTemplate(HsRecordTemplate recordTemplate) {
		this.mRecordTemplate = recordTemplate;
	}
	
	public HsCommSequenceItem() {
		init();
	}
	
	/**
	 * 获取指定序号的记录
	 * @param idx 记录序号
	 * @return  序号idx对应的记录,idx越界返回null
	 */
	public HsCommRecord getRecord(int idx) {
		if (idx < 0 || idx >= mRecords.size()) {
			return null;
		}
	    return mRecords.get(idx);	
	}
	
	
	void init() {
		fieldType=HsFieldFixedAttr.FieldType.HSSEQUENCE;
		mIsExist=false;
		mRecords =new ArrayList<HsCommRecord>();
	}
	public HsCommSequenceItem(byte[] buffer, int offset, HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr,HsRecordTemplate tpl) 
	{
		super(buffer, offset, fixeAttr, extAttr);
		init();
		// The field counts as present even when the count prefix is missing or zero; in that case
		// the record list simply stays empty.
		mIsExist=true;
		HsUint32Item item = new HsUint32Item(buffer,offset,null,null);
		TotalBytes=item.TotalBytes;
		int currOffset=offset+item.TotalBytes;
		int itemCount=item.getInt32();
		if (item.isExist()&&( itemCount >0) ) {
			HsCommRecord r=null;
			for (int i = 0; i < itemCount; i++) {
				// Each record receives the previously parsed one as its last argument. tpl is
				// handed to the records but is not stored in mRecordTemplate.
				r=new HsCommRecord(buffer, currOffset,tpl,r);		
				mRecords.add(r);
				currOffset+=r.totalBytes;
				TotalBytes+=r.totalBytes;
			}
		}
	}
	@Override
	public byte[] serialize(HsFieldPresence presence) {
		if (null!=mRecords) {
			HsInt32Item lengthItem = new HsInt32Item();
			int size = mRecords.size();
			lengthItem.setInt32(size);
			byte[] lengthBytes = lengthItem.serialize(HsFieldPresence.mandatory);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				bos.write(lengthBytes);
				for (int i = 0; i < size; i++) {
					if(null!=mRecordTemplate) {
						mRecords.get(i).setTemplate(mRecordTemplate);	
					}
					bos.write(mRecords.get(i).serialize());
				}
				return bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
				// A write failure returns null rather than a partial buffer.
				return null;
			}
			
		}else {
			return null;
		}
	}
	
	/**
	 * 
	 * @return 子记录数量
	 */
	public int getRecordCount()
	{
		return mRecords.size();
	}
	
	public HsCommRecord newRecord() {
		HsCommRecord record = new HsCommRecord();
		record.setTemplate(mRecordTemplate);
		mRecords.add(record);
		setExist(true);
		return record;
	}

}
