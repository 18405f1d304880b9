/*
 * Reads a zlib-compressed XML template file and builds a map from business id to HsBiz. The
 * constructor decompresses the whole file and runs a SAX handler over the bytes. The handler
 * creates the map in startDocument and fills it in element order: hssystem or hsinterface opens a
 * business, hsfunction opens a record in it, type elements inside hsfields define shared fixed
 * attributes, and field elements add per-record entries. A stack of sequence templates sends
 * nested fields to the innermost open sequence.
 */
package com.wellebex.message.template;

import com.wellebex.message.Utils;
import com.wellebex.message.ZlibUtils;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TemplateParser {

	public static final String key_presence = "presence";
	public static final String key_minvalue = "minvalue";
	public static final String key_op = "op";
	public static final String key_value = "value";
	public static final String key_fieldname = "fieldname";

	SAXParserFactory mFactory = SAXParserFactory.newInstance();
	SAXParser mXmlParser;
	/**
	 * Created by the handler's startDocument, so it stays null until a parse actually begins.
	 */
	HashMap<String,HsBiz> mBizs;
	
	public HashMap<String, HsBiz> getBizs(){
		return mBizs;
	}
	public TemplateParser(String templateFileLocation) {
		FileInputStream templateStream = null;
		try {
			// Do not resolve external entities from the template
			try {
				mFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				mFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			mXmlParser = mFactory.newSAXParser();
			TemplateHandler handler = new TemplateHandler();
			
			File templatefile = new File(templateFileLocation);
			byte[] templateFileData;
			// A missing file leaves the map unset, so getBizs returns null; so does a parse error.
			if (templatefile.exists()){
				templateStream = new FileInputStream(templateFileLocation);
				if (templateStream != null) {
					// The file must hold compressed data; the decompressed bytes are parsed with
					// UTF-8 set as the input encoding.
					templateFileData = ZlibUtils.decompress(templateStream);
					InputSource is = new InputSource(new ByteArrayInputStream(
							templateFileData));
					is.setEncoding("utf-8");
					mXmlParser.parse(is, handler);
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
			// A parse failure drops whatever the handler had already built, so callers get null
			// rather than a partial map.
			mBizs = null;
		} catch (Exception e){
			e.printStackTrace();
			mBizs = null;
		}finally {
			try {
				if (templateStream != null) {
					templateStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Handler state is set by start events and read by later ones, so order matters. A numeric
	 * field outside any sequence needs an earlier hsfunction, and every element needs an earlier
	 * business.
	 */
	private class TemplateHandler extends DefaultHandler {
		HsBiz mCurrentHsBiz;
		HsRecordTemplate mCurrentRecord;
		HsFieldFixedAttr mCurrentHsFieldFixedAttr;
		/**
		 * Collects enum values until the next uint32 end tag.
		 */
		ArrayList<Integer> mCurrentEnumValues = new ArrayList<Integer>();
		ArrayList<HsFieldFixedAttr.FieldType> mCurrentArrayTypes = new ArrayList<HsFieldFixedAttr.FieldType>();

		Stack<HsRecordTemplate> mSequences = new Stack<HsRecordTemplate>();
		/**
		 * True between the hsfields start and end tags. It decides whether hssequence defines a
		 * fixed attribute or adds a record field.
		 */
		boolean inFieldDefinition = false;
		public HsBiz newBiz(String systemid) {
			mCurrentHsBiz = new HsBiz();
			// A repeated business id replaces the earlier HsBiz in the map.
			mBizs.put(systemid, mCurrentHsBiz);
			return mCurrentHsBiz;
		}

		public HsRecordTemplate newRecord(String atomId, String packetType) {
			int type;
			// When Utils.isEmpty reports no packet type, type 0 is used. For example, functionid
			// "100" with packettype "2" is stored under "1002".
			if (Utils.isEmpty(packetType)) {
				type = 0;
			} else {
				type = Integer.parseInt(packetType);
			}
			
			mCurrentRecord = new HsRecordTemplate();
			mCurrentRecord.setPacketType(type);
			
			mCurrentRecord.setId(Integer.parseInt(atomId));
			
			mCurrentHsBiz.addRecord(atomId, mCurrentRecord, type);
			

			return mCurrentRecord;
		}
		
		public HsFieldFixedAttr newHsFieldFixedAttr(String qName,Attributes attrs){
			String field_id = attrs.getValue("fieldid");
			// Reuses an attribute already created by an earlier field element for the same id,
			// completing that placeholder instead of replacing it.
			mCurrentHsFieldFixedAttr = mCurrentHsBiz.getFixedField(field_id);
			if (null == mCurrentHsFieldFixedAttr){
				mCurrentHsFieldFixedAttr = new HsFieldFixedAttr();
				mCurrentHsBiz.addField(field_id, mCurrentHsFieldFixedAttr);
			}
			// A non-numeric id is still registered but gets no id, type or name. A missing fieldid
			// makes isNumeric throw.
			if (isNumeric(field_id)){
				mCurrentHsFieldFixedAttr.setId(Integer.parseInt(field_id));
				// The element name picks the type: "uint32" becomes FieldType.UINT32. An unknown
				// name makes valueOf throw, which ends the whole parse.
				mCurrentHsFieldFixedAttr.setFieldType(FieldType.valueOf(qName.toUpperCase()));
				mCurrentHsFieldFixedAttr.setName(attrs.getValue(TemplateParser.key_fieldname));
			}
			return mCurrentHsFieldFixedAttr;
		}

		public HsFieldExtAttr newField(String qName, Attributes attrs) {
			HsFieldExtAttr field = new HsFieldExtAttr();

			String fieldid = attrs.getValue("fieldid");
			// Fields with a non-numeric id are not added to the record. Such a sequence still opens a
			// template of its own, so its fields stay out too and its end tag pops it.
			if (!isNumeric(fieldid)){
				if ("hssequence".equalsIgnoreCase(qName)) {
					mSequences.add(new HsRecordTemplate());
				}
				return field;
			}
			// From here on, the field belongs to the innermost open sequence if there is one,
			// otherwise to the current record.
			int fid = Integer.parseInt(fieldid);

			if (mSequences.size() > 0) {
				mSequences.lastElement().addField(field);
			} else {
				mCurrentRecord.addField(field);
			}

			// Field uses may come before the definitions, so a bare attribute with only the id is
			// created here. newHsFieldFixedAttr fills it in later.
			HsFieldFixedAttr fixedField = mCurrentHsBiz
					.getFixedField(fieldid);
			if (fixedField == null) {
				fixedField = new HsFieldFixedAttr();
				fixedField.setId(fid);

				mCurrentHsBiz.addField(fieldid, fixedField);
			}
			field.setFixedAttr(fixedField);

			String presence = attrs.getValue(TemplateParser.key_presence);

			if (TemplateParser.isEmpty(presence)) {
				presence = "Mandatory";
			}
			// The value is lower-cased before valueOf, so "Optional" and "optional" both work, and
			// the default "Mandatory" becomes mandatory.
			field
					.setPresence(HsFieldPresence.valueOf(presence
							.toLowerCase()));

			String op = attrs.getValue(TemplateParser.key_op);

			if (!TemplateParser.isEmpty(op)) {
				op = op.toLowerCase();
				// Only op "default" stores the value attribute as a default and maps to the
				// capitalised Default constant; other ops go through valueOf in lower case.
				if ("default".equalsIgnoreCase(op)) {
					field.setDefaultValue(attrs.getValue(TemplateParser.key_value) );
					field.setOperation(HsFieldOperation.Default);
				} else {
					field.setOperation(HsFieldOperation.valueOf(op));
				}
			}

			// Any operation or non-mandatory presence sets the top shift bit and adds one slot to
			// the owning template. For example, a record with three fields, one optional and one
			// with op default, ends with mSlots 2.
			if (field.getOperation() != HsFieldOperation.none
					|| field.getPresence() != HsFieldPresence.mandatory) {
				field.mShift |= 0x80;
				if (mSequences.size() > 0) {
					mSequences.lastElement().mSlots += 1;
				} else {
					mCurrentRecord.mSlots += 1;
				}
			}else{
				field.mShift &= 0x7F;
			}

			// The sequence field itself was already added to the enclosing template above. Its own
			// template is pushed afterwards, so fields up to its end tag land inside it.
			if ("hssequence".equalsIgnoreCase(qName)) {
				HsRecordTemplate sequenceTemplate = new HsRecordTemplate();
				sequenceTemplate.setId(fid);
				field.setSequenceTemplate(sequenceTemplate);
				mSequences.add(sequenceTemplate);
			}

			return field;
		}

		@Override
		public void startDocument() throws SAXException {
			mBizs = new HashMap<String,HsBiz>();
			super.startDocument();
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("hssystem".equalsIgnoreCase(qName)) {
				newBiz(attributes.getValue("id"));
			} else if ("hsinterface".equalsIgnoreCase(qName)) {
				newBiz(attributes.getValue("id"));
			} else if ("hsfunction".equalsIgnoreCase(qName)) {
				newRecord(attributes.getValue("functionid"), attributes.getValue("packettype"));
			}
			else if ("hsfields".equalsIgnoreCase(qName)) {
				inFieldDefinition = true;
			}
			else if ("uint32".equalsIgnoreCase(qName) || "uint16".equalsIgnoreCase(qName)
					|| "uint8".equalsIgnoreCase(qName) || "int8".equalsIgnoreCase(qName)
					|| "int16".equalsIgnoreCase(qName) || "int32".equalsIgnoreCase(qName)) {
				newHsFieldFixedAttr(qName, attributes);
			}
			else if ("rawdata".equalsIgnoreCase(qName)){
				newHsFieldFixedAttr(qName, attributes);
			}
			else if ("bytevector".equalsIgnoreCase(qName)){
				newHsFieldFixedAttr(qName, attributes);
			}
			else if ("array".equalsIgnoreCase(qName)){
				newHsFieldFixedAttr(qName, attributes);
				String elementtype = attributes.getValue("elementtype");
				mCurrentHsFieldFixedAttr.setArrayDefaultType(FieldType.valueOf(elementtype.toUpperCase()));
			}
			else if ("string".equalsIgnoreCase(qName)){
				newHsFieldFixedAttr(qName, attributes);
			}
			else if ("enum".equalsIgnoreCase(qName))
				newEnum(attributes);
			else if ("field".equalsIgnoreCase(qName))
			{
				newField(qName, attributes);
			}
			else if ("hssequence".equalsIgnoreCase(qName))
			{
				// Inside hsfields a sequence is a definition; elsewhere it is a use within a
				// record.
				if (inFieldDefinition)
					newHsFieldFixedAttr(qName, attributes);
				else
					newField(qName, attributes);
			}
			else if ("elementtype".equalsIgnoreCase(qName))
				newArrayElement(attributes);
			else if ("int64".equalsIgnoreCase(qName) || "uint64".equalsIgnoreCase(qName))
				newHsFieldFixedAttr(qName, attributes);


			super.startElement(uri, localName, qName, attributes);

		}

		private void newEnum(Attributes attributes) {
			String value = attributes.getValue(TemplateParser.key_value);

			// Only a lowercase "0x" prefix is read as hex, so "0x1F" gives 31. "0X1F" goes to the
			// decimal branch and fails.
			if (value.startsWith("0x")){
				value = value.replaceFirst("0x", "");
				mCurrentEnumValues.add(Integer.valueOf(value,16));
			}
				
			else 
				mCurrentEnumValues.add(Integer.valueOf(value,10));
		}

		private void newArrayElement(Attributes attributes) {
			String value = attributes.getValue("elementtype");
			mCurrentArrayTypes.add(FieldType.valueOf(value.toUpperCase()));
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);

			// Only a uint32 end tag takes the collected enum values. Each is narrowed to short, so
			// 0xFFFF becomes -1.
			if ("uint32".equalsIgnoreCase(qName)) {
				int count = mCurrentEnumValues.size();
				if (count > 0) {
					short [] values = new short[count];
					for (int i = 0; i < count; i++){
						values[i] = mCurrentEnumValues.get(i).shortValue();
					}
					mCurrentHsFieldFixedAttr.setEnumValue(values);
					mCurrentEnumValues.clear();
				}
			} else if ("array".equalsIgnoreCase(qName)) {
				mCurrentHsFieldFixedAttr.setArrayType(mCurrentArrayTypes.
						toArray(new FieldType[0]));
				mCurrentArrayTypes.clear();
			} else if ("hssequence".equalsIgnoreCase(qName)){
				// Pops only outside hsfields, matching the pushes in newField, including the empty
				// template pushed for a non-numeric id.
				if (!inFieldDefinition)
					mSequences.pop();
			} else if ("hsfields".equalsIgnoreCase(qName)) {
				inFieldDefinition = false;
			}
		}
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNumeric(String str) {
		// An empty string passes because the loop never runs; a sign character fails, and null
		// throws.
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
