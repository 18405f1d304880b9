package com.wellebex.message.template;

/**
 * 固定属性类，表述字段在业务中的定义：编号、名称、类型
 */
public class HsFieldFixedAttr {
	/**
	 * TemplateParser takes valueOf of the upper-cased element name.
	 */
	public enum FieldType {
		INT8, INT16, INT32, UINT8, UINT16, UINT32, INT64, UINT64, STRING, HSSEQUENCE, BYTEVECTOR, RAWDATA, ARRAY
	}

	private int mId;
	private String mName;
	private FieldType mFieldType;
	private FieldType mArrayDefaultType;
	private FieldType[] mArrayType;
	private short[] mEnumValue;

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public FieldType getFieldType() {
		return mFieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.mFieldType = fieldType;
	}

	/**
	 * Element type of the array elements that have no type of their own in getArrayType.
	 */
	public FieldType getArrayDefaultType() {
		return mArrayDefaultType;
	}

	public void setArrayDefaultType(FieldType arrayDefaultType) {
		this.mArrayDefaultType = arrayDefaultType;
	}

	/**
	 * Element types by index, as the elementtype children of the array definition list them.
	 */
	public FieldType[] getArrayType() {
		return mArrayType;
	}

	public void setArrayType(FieldType[] arrayType) {
		this.mArrayType = arrayType;
	}

	public short[] getEnumValue() {
		return mEnumValue;
	}

	public void setEnumValue(short[] enumValue) {
		this.mEnumValue = enumValue;
	}
}
