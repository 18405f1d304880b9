/*
 * Decodes and encodes one record laid out as a presence map (pmap) of template-given size,
 * followed by encoded fields in template order. Fields whose mShift has bit 0x80 set each take one
 * pmap position. When such a field is absent, parsing fills it from a default or from the previous
 * record, according to the field's operation. Parsed items go into items in decode order and into
 * mFieldsMap keyed by decimal field id, which all getters and setters use. serialize walks the
 * same template and writes the pmap followed by the bytes of each present item.
 */
package com.wellebex.message;

import com.wellebex.message.fields.HsArrayItem;
import com.wellebex.message.fields.HsBytevectorItem;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.fields.HsFieldItem;
import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsInt64Item;
import com.wellebex.message.fields.HsNoneItem;
import com.wellebex.message.fields.HsStringItem;
import com.wellebex.message.fields.HsUint32Item;
import com.wellebex.message.fields.HsUint64Item;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldOperation;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.template.HsRecordTemplate;
import com.wellebex.message.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class HsCommRecord {
	/**
	 * With no template, startParse does nothing and serialize returns an empty array.
	 */
	private HsRecordTemplate mTemplate;

	public HsRecordTemplate getTemplate() {
		return mTemplate;
	}

	public void setTemplate(HsRecordTemplate template) {
		this.mTemplate = template;
	}

	/**
	 * Buffer index of this record's pmap: 0 for a header, and the header's totalBytes for a body.
	 */
	private int mOffset;
	/**
	 * Pmap size plus the TotalBytes of every field actually read; fields filled without reading
	 * add nothing. HsCommMessage uses it to locate the body.
	 */
	public int totalBytes;

	public HsCommRecord() {
	}

	/**
	 * Setters and addItem change only mFieldsMap, so this list holds just what startParse
	 * produced.
	 */
	public ArrayList<HsFieldItem> items = new ArrayList<HsFieldItem>();

	private HashMap<String, HsFieldItem> mFieldsMap = new HashMap<String, HsFieldItem>();

	public HsCommRecord(byte[] buffer, int offset, HsRecordTemplate tpl) {
 
		this(buffer, offset, tpl, null);
	}

	/**
	 * The copy and delta operations fall back on this record; the three-argument constructor
	 * leaves it null, which makes both operations leave the item unchanged.
	 */
	private HsCommRecord mPrevRecord;

	public HsCommRecord(byte[] buffer, int offset, HsRecordTemplate tpl,
			HsCommRecord prevRecord) {
		this();
		this.mPrevRecord = prevRecord;
		this.mTemplate = tpl;
		this.mOffset = offset;
		startParse(buffer);

	}

	/**
	 * Adds to mFieldsMap and items without clearing them; totalBytes is reset first.
	 */
	public void startParse(byte[] buffer) {
		if (null == mTemplate) {
			return;
		}
		int aPmapBytes = mTemplate.getPMapBytes(); // bytes of pmap
		totalBytes = aPmapBytes;
		int fieldCount = mTemplate.getFieldCount();
		int aPmapIdx = 0;
		// Field data begins right after the pmap, so mOffset 12 with a 2-byte pmap puts the first
		// field at 14.
		int aCurrOffset = mOffset + aPmapBytes;
		// A missing buffer, or one shorter than the pmap byte count, leaves the record empty with
		// totalBytes equal to the pmap size.
		if (buffer == null || aPmapBytes > buffer.length) {
			return;
		}

		HsFieldItem fieldItem = HsNoneItem.NoneItem;
		for (int i = 0; i < fieldCount; i++) {
			// 获取可扩展属性
			HsFieldExtAttr extAttr = mTemplate.getField(i);
			// 获取固定属性
			HsFieldFixedAttr fixeAttr = extAttr.getFixedAttr();

			// 检查field是否在pmap里，如果在pmap里，比较pmap对应的位置是否存在具体的值
			// 如果在PMap里且对应位没有值，则处理Default.
			// 使用了Delta优化且Delta优化的field存在于Pmap里，如果Pmap里没有值，则
			// 表示取上一个Record的当前的值
			boolean inPmap = (extAttr.mShift & 0x80) != 0;
			// Fields outside the pmap are always read; pmap fields are read only when
			// Utils.haveValue reports a value at position aPmapIdx of the pmap at mOffset.
			if (!inPmap || Utils.haveValue(buffer, aPmapIdx, mOffset)) {
				// 读取字段
				fieldItem = decodeField(buffer, aCurrOffset, fixeAttr, extAttr);

				// Advancing by the item's own length makes the next field decode right after it.
				int size = fieldItem.TotalBytes;
				aCurrOffset += size;
				totalBytes += size;

				// 对读取的字段进行操作
				fieldItem = applyOperation(fieldItem, fixeAttr, extAttr);
				// An OutOfMemoryError here is logged with free and max heap sizes, and the item is
				// still appended to items.
				try {
					mFieldsMap.put(String.valueOf(fixeAttr.getId()), fieldItem);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					Runtime aRun = Runtime.getRuntime();
					System.out.println(LogUtils.getInstance().getNowTimer() + " in startParse,free memory="
							+ aRun.freeMemory() + ",max memory=" + aRun.maxMemory());
				}
				items.add(fieldItem);
			} else {
				// Starts from no value, not from the item of the field read before.
				fieldItem = HsNoneItem.NoneItem;
				// With nothing sent, Default starts from the template's default value, while copy
				// and delta start from NoneItem for applyOperation to replace.
				if (extAttr.getOperation() == HsFieldOperation.Default) {
					fieldItem = decodeDefaultValue(fixeAttr, extAttr);
				}
				// Absent fields whose operation is none are neither mapped nor listed, so lookups
				// later return NoneItem for them.
				if (extAttr.getOperation() != HsFieldOperation.none) {
					// 将null值变为default或者上一个记录的值。
					fieldItem = applyOperation(fieldItem, fixeAttr, extAttr);
					mFieldsMap.put(String.valueOf(fixeAttr.getId()), fieldItem);// 需要添加
					items.add(fieldItem);// 需要添加
				}
				// 如果field设置了必填，并且pmap标记没有值
				if (extAttr.getPresence() == HsFieldPresence.mandatory) {
					// A missing mandatory field is only logged; parsing continues.
					System.out.println(LogUtils.getInstance().getNowTimer()  + " " + "ERROR : Id : "
							+ fixeAttr.getId() + " - "
							+ extAttr.getPresence());
				}
			}

			// The pmap position advances for every pmap field, present or not, keeping it in step
			// with template order.
			if (inPmap) {
				aPmapIdx++;
			}

		}
	}

	/**
	 * Default swaps a non-existing item for the template default. copy returns a clone of the
	 * previous record's item with the same id when this item does not exist. delta also clones
	 * when absent; otherwise it passes the previous item's int64 value to increment on the decoded
	 * item.
	 */
	private HsFieldItem applyOperation(HsFieldItem fieldItem,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		switch (extAttr.getOperation()) {
		case Default:
			if (!fieldItem.isExist()) {
				fieldItem = decodeDefaultValue(fixeAttr, extAttr);
			}
			break;
		case copy:
			if (null != mPrevRecord) {

				if (!fieldItem.isExist()) {
					return mPrevRecord.getItemByFieldId(fixeAttr.getId())
							.cloneField();
				}
			}
			break;
		case delta: {
			if (null != mPrevRecord) {
				if (!fieldItem.isExist()) {
					return mPrevRecord.getItemByFieldId(fixeAttr.getId())
							.cloneField();
				} else {
					// delta requires both items to be HsInt32Item; any other type raises
					// ClassCastException.
					HsInt32Item int32Item = (HsInt32Item) fieldItem;

					HsInt32Item prevInt32Item = (HsInt32Item) mPrevRecord
							.getItemByFieldId(fixeAttr.getId());
					int32Item.increment(prevInt32Item.getInt64());
					break;
				}
			}
		}
			break;

		default:
			break;
		}
		return fieldItem;

	}

	/**
	 * Builds an item of the field's type and fills it through setString from the template default.
	 * Types with no case here, such as sequences and arrays, give NoneItem.
	 */
	private HsFieldItem decodeDefaultValue(HsFieldFixedAttr fixeAttr,
			HsFieldExtAttr extAttr) {
		HsFieldItem fieldItem = HsNoneItem.NoneItem;
		if (fixeAttr == null || fixeAttr.getFieldType() == null) {
			return fieldItem;
		}
		String value = null;
		if (extAttr != null) {
			value = extAttr.getDefaultValue();
		}

		switch (fixeAttr.getFieldType()) {
		case INT8:
		case INT16:
		case INT32:
			// 读取默认值
			fieldItem = new HsInt32Item();
			fieldItem.setString(value);
			break;

		case UINT8:
		case UINT16:
		case UINT32:

			fieldItem = new HsUint32Item();

			fieldItem.setString(value);

			break;
		case INT64:

			fieldItem = new HsInt64Item();

			fieldItem.setString(value);
			break;
		case UINT64:

			fieldItem = new HsUint64Item();

			fieldItem.setString(value);
			break;

		case STRING:
			fieldItem = new HsStringItem();
			fieldItem.setString(value);

			break;

		case BYTEVECTOR:

			fieldItem = new HsBytevectorItem();

			fieldItem.setString(value);
			break;

		case RAWDATA:
			fieldItem = new HsBytevectorItem();

			fieldItem.setString(value);
			break;

		default:
			break;
		}
		return fieldItem;
	}

	/**
	 * Each item constructor decodes from buffer at offset, and startParse then advances by its
	 * TotalBytes. 8- and 16-bit types share the 32-bit items, and RAWDATA decodes like BYTEVECTOR.
	 */
	private HsFieldItem decodeField(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {

		HsFieldItem fieldItem = HsNoneItem.NoneItem;
		if (null == fixeAttr || null == fixeAttr.getFieldType()) {
			return fieldItem;
		}
		switch (fixeAttr.getFieldType()) {
		case INT8:
		case INT16:
		case INT32:
			fieldItem = decodeInt32(buffer, offset, fixeAttr, extAttr);
			break;
		case UINT8:
		case UINT16:
		case UINT32:
			fieldItem = decodeUint32(buffer, offset, fixeAttr, extAttr);
			break;
		case INT64:
			fieldItem = decodeInt64(buffer, offset, fixeAttr, extAttr);
			break;
		case UINT64:
			fieldItem = decodeUint64(buffer, offset, fixeAttr, extAttr);
			break;
		case STRING:
			fieldItem = decodeString(buffer, offset, fixeAttr, extAttr);
			break;
		case HSSEQUENCE:
			fieldItem = decodeSequence(buffer, offset, fixeAttr, extAttr);
			break;
		case BYTEVECTOR:
			fieldItem = decodeBytevector(buffer, offset, fixeAttr, extAttr);
			break;
		case RAWDATA:
			fieldItem = decodeBytevector(buffer, offset, fixeAttr, extAttr);
			break;

		case ARRAY:
			fieldItem = decodeArray(buffer, offset, fixeAttr, extAttr);
			break;
		default:
			break;
		}
		return fieldItem;
	}

	private HsFieldItem decodeArray(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		return new HsArrayItem(buffer, offset, fixeAttr, extAttr);
	}

	private HsCommSequenceItem decodeSequence(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		HsRecordTemplate tpl = extAttr.getSequenceTemplate();

		return new HsCommSequenceItem(buffer, offset,
				fixeAttr, extAttr, tpl);
	}

	private HsInt64Item decodeInt64(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		return new HsInt64Item(buffer, offset, fixeAttr, extAttr);
	}

	private HsUint64Item decodeUint64(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		return new HsUint64Item(buffer, offset, fixeAttr, extAttr);
	}

	private HsInt32Item decodeInt32(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		return new HsInt32Item(buffer, offset, fixeAttr, extAttr);
	}

	private HsUint32Item decodeUint32(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		return new HsUint32Item(buffer, offset, fixeAttr, extAttr);
	}

	private HsBytevectorItem decodeBytevector(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {
		return new HsBytevectorItem(buffer, offset, fixeAttr,
				extAttr);
	}

	private HsStringItem decodeString(byte[] buffer, int offset,
			HsFieldFixedAttr fixeAttr, HsFieldExtAttr extAttr) {

		return new HsStringItem(buffer, offset, fixeAttr, extAttr);
	}

	/**
	 * The pmap starts zeroed, with only the high bit of its last byte set, and Utils.setPmapValue
	 * marks each present pmap field.
	 */
	public byte[] serialize() {
		if (null == mTemplate) {
			return new byte[] {};
		}

		// 获得模板字段数量
		int fieldCount = mTemplate.getFieldCount();

		//记录当前pmap应该为哪个字段
		int pmapIdx = 0;
		HsFieldItem item = HsNoneItem.NoneItem;

		int pmapSize = mTemplate.getPMapBytes();

		// 创建pmap数组
		byte[] pmap = new byte[pmapSize];

		// 初始化pmap每个byte的值为0
		for (int i = 0; i < pmap.length; i++) {
			pmap[i] = 0;
		}

		// 设置pmap最后一个byte的最高位为1
		if (pmap.length > 0)
			pmap[pmap.length - 1] |= -128;

		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		for (int i = 0; i < fieldCount; i++) {
			// 获取可扩展属性
			HsFieldExtAttr extAttr = mTemplate.getField(i);

			// 检查field是否是pmap的聚合字段
			boolean inPmap = (extAttr.mShift & 0x80) != 0;
			// Lookup is by template field id, so items stored under other ids are never written.
			item = getItemByFieldId(extAttr.getFieldId());
			// Unset or non-existing fields are skipped but still use up their pmap position.
			if (item == HsNoneItem.NoneItem || !item.isExist()) {
				if (inPmap) {
					pmapIdx++;
				}
				continue;
			}

			// 如端已经发送了field，那么在pmap中设置该field对应的位为1
			if (inPmap) {
				// 更新pmap
				Utils.setPmapValue(pmap, pmapIdx);

				pmapIdx++;
			}

			// 序列化Field，并把流写入到byte数组中
			try {

				// A sequence takes its template from the field attributes, overriding the one
				// newSequenceField gave it.
				if (item instanceof HsCommSequenceItem) {
					HsCommSequenceItem sequenceItem = (HsCommSequenceItem) item;
					sequenceItem.setRecordTemplate(extAttr
							.getSequenceTemplate());
				}
				// An IOException is printed and that field is left out while the loop continues.
				byte[] by = item.serialize(extAttr.getPresence());
				bos.write(by);

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// pmap 加上 内容

		byte[] buffer = new byte[pmapSize + bos.size()];
		// For example, 2 pmap bytes and 9 item bytes give an 11-byte result with the pmap first.
		System.arraycopy(pmap, 0, buffer, 0, pmapSize);

		pmap = bos.toByteArray();
		System.arraycopy(pmap, 0, buffer, pmapSize, pmap.length);

		return buffer;
	}

	public int getOffset() {
		return mOffset;
	}

	public void setOffset(int offset) {
		this.mOffset = offset;
	}

	/**
	 * Unknown ids give the shared NoneItem sentinel rather than null, so callers compare against
	 * HsNoneItem.NoneItem.
	 */
	public HsFieldItem getItemByFieldId(int fieldId) {
		String idStr = String.valueOf(fieldId);
		if (mFieldsMap.containsKey(idStr)) {
			return mFieldsMap.get(idStr);
		}
		return HsNoneItem.NoneItem;
	}

	public HsFieldItem getItemByFieldIndex(int idx) {
		if (null != mTemplate) {
			return getItemByFieldId(mTemplate.getFieldId(idx));
		}
		return HsNoneItem.NoneItem;
	}

	public boolean isFieldExist(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);

		if (HsNoneItem.NoneItem != field) {
			return field.isExist();
		}

		return false;
	}

	/**
	 * These getters call straight into the item, so an unknown id yields whatever NoneItem
	 * returns.
	 */
	public int getIntValue(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		return field.getInt32();
	}

	public long getInt64Value(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		return field.getInt64();
	}

	public String getStringValue(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		return field.getString();
	}

	public byte[] getRawdataValue(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		return field.getRawData();
	}

	public int getFieldCount() {
		if (null != mTemplate) {
			return mTemplate.getFieldCount();
		}

		return 0;
	}

	/**
	 * Replaces any item already mapped to fieldId.
	 */
	public void addItem(int fieldId, HsFieldItem item) {
		this.mFieldsMap.put("" + fieldId, item);
	}

	/**
	 * An existing item of another type under this id raises ClassCastException.
	 */
	public HsCommSequenceItem newSequenceField(int fieldId) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			HsCommSequenceItem sequence = new HsCommSequenceItem();
			field = sequence;
			sequence.setRecordTemplate(mTemplate);
			this.addItem(fieldId, sequence);
		}

		return (HsCommSequenceItem) field;

	}

	/**
	 * Each setter reuses the item already mapped to the id and creates an item of its own type
	 * only when none exists, so a pre-existing item of another type receives the value through its
	 * own setter.
	 */
	public void setUint32Value(int fieldId, long value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsUint32Item();
			this.addItem(fieldId, field);
		}

		field.setUint32(value);
	}

	public void setUint64Value(int fieldId, long value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsUint64Item();
			this.addItem(fieldId, field);
		}

		field.setUint32(value);
	}

	public void setFieldValue(int fieldId, int value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsInt32Item();
			this.addItem(fieldId, field);
		}
		field.setInt32(value);
	}

	public void setFieldValue(int fieldId, long value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsInt64Item();
			this.addItem(fieldId, field);
		}

		field.setInt64(value);
	}

	public void setFieldValue(int fieldId, byte[] value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsBytevectorItem();
			this.addItem(fieldId, field);
		}

		field.setRawData(value);
	}

	public void setFieldValue(int fieldId, String value) {
		HsFieldItem field = getItemByFieldId(fieldId);
		if (HsNoneItem.NoneItem == field) {
			field = new HsStringItem();
			this.addItem(fieldId, field);
		}

		field.setString(value);
	}

	/**
	 * Returns the live map, so the caller's changes affect later lookups and serialize.
	 */
	public HashMap<String, HsFieldItem> getmFieldsMap() {
		return mFieldsMap;
	}

}
