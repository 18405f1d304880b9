/*
 * Checks the template parser and the message codec end to end. The first tests read the compressed
 * test template and verify the record shapes: field order, pmap slots, defaults, presence, enum
 * values, array element types and nested sequences. They also check how badly formed XML is
 * handled. The build test fills a business 1, function 2001 message with values at the borders of
 * every field type, an array and a three-record sequence. It then serializes the message, parses
 * it back and checks each value. That includes defaults, absent optionals and the copy and delta
 * carry-over. The last test reads the error number and info of an answer.
 */
package com.wellebex.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.message.fields.HsArrayItem;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsInt64Item;
import com.wellebex.message.fields.HsStringItem;
import com.wellebex.message.fields.HsUint32Item;
import com.wellebex.message.template.HsBiz;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr.FieldType;
import com.wellebex.message.template.HsFieldOperation;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.template.HsRecordTemplate;
import com.wellebex.message.template.TemplateParser;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.junit.Test;

/** Template parsing, and a message built, serialized and parsed back. */
public class MessageTest {
	private final TestFoctory factory = new TestFoctory();

	@Test
	public void parsesCompressedTemplate() {
		// The template is zlib-compressed XML with three business systems.
		HashMap<String, HsBiz> bizs = new TemplateParser(TestFoctory.TEMPLATE).getBizs();
		assertEquals(3, bizs.size());
		// Function 2001 with package type 0, the request record that Example also sends.
		HsRecordTemplate request = bizs.get("1").getRecord(2001, 0);
		assertEquals(13, request.getFieldCount());
		// the default, six optional fields and the sequence take pmap bits: 8 bits need two bytes
		assertEquals(8, request.mSlots);
		// (8 + 6) / 7 = 2 bytes.
		assertEquals(2, request.getPMapBytes());

		// Fields are indexed in template file order; index 1 is the level field 11, an INT16 with
		// default -5.
		HsFieldExtAttr level = request.getField(1);
		assertEquals(FieldType.INT16, level.getFixedAttr().getFieldType());
		assertEquals(HsFieldOperation.Default, level.getOperation());
		assertEquals("-5", level.getDefaultValue());
		assertEquals(HsFieldPresence.optional, request.getField(3).getPresence());
		assertEquals(HsFieldPresence.mandatory, request.getField(2).getPresence());
		assertArrayEquals(new short[] {31, 2}, request.getField(5).getFixedAttr().getEnumValue());

		// Array elements 0 and 1 have their own types, STRING and INT64; any later one takes the
		// default INT32.
		HsFieldExtAttr array = request.getField(11);
		assertEquals(FieldType.INT32, array.getFixedAttr().getArrayDefaultType());
		assertArrayEquals(new FieldType[] {FieldType.STRING, FieldType.INT64}, array.getFixedAttr().getArrayType());

		// Index 12 is sequence 30: 31 name, 32 delta, 33 copy, and a nested sequence 36 holding
		// string 37.
		HsRecordTemplate ticks = request.getField(12).getSequenceTemplate();
		assertEquals(30, ticks.getId());
		assertEquals(4, ticks.getFieldCount());
		assertEquals(HsFieldOperation.delta, ticks.getField(1).getOperation());
		assertEquals(HsFieldOperation.copy, ticks.getField(2).getOperation());
		HsRecordTemplate notes = ticks.getField(3).getSequenceTemplate();
		assertEquals(37, notes.getFieldId(0));
		assertEquals(FieldType.STRING, notes.getField(0).getFixedAttr().getFieldType());
		// A function may have an empty body.
		assertEquals(0, bizs.get("3").getRecord(1003, 0).getFieldCount());
	}

	@Test
	public void nonNumericSequenceIsLeftOutAndBadTemplateGivesNoMap() {
		// A sequence with a non-numeric fieldid is dropped together with its inner field 2,
		// leaving only field 3.
		String xml = "<hsprotocol><hssystem id=\"1\"><hsfunction functionid=\"1\"><hssequence fieldid=\"x\">"
				+ "<field fieldid=\"2\"/></hssequence><field fieldid=\"3\"/></hsfunction></hssystem></hsprotocol>";
		HsRecordTemplate record = new TemplateParser(TestFoctory.compressTemplate(xml)).getBizs().get("1").getRecord(1, 0);
		assertEquals(1, record.getFieldCount());
		assertEquals(3, record.getFieldId(0));
		// A non-numeric function id makes getBizs return null instead of a partial map.
		assertNull(new TemplateParser(TestFoctory.compressTemplate(xml.replace("functionid=\"1\"", "functionid=\"one\""))).getBizs());
	}

	/** count 3: "first", -9 as int64 (element types), then 7 as the default int32 type. */
	static byte[] arrayBytes() throws Exception {
		// Each element is serialized as a mandatory field of its own type, matching the template's
		// element types above.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		HsUint32Item count = new HsUint32Item();
		count.setUint32(3);
		bos.write(count.serialize(HsFieldPresence.mandatory));
		HsStringItem first = new HsStringItem();
		first.setString("first");
		bos.write(first.serialize(HsFieldPresence.mandatory));
		HsInt64Item second = new HsInt64Item();
		second.setInt64(-9);
		bos.write(second.serialize(HsFieldPresence.mandatory));
		HsInt32Item third = new HsInt32Item();
		third.setInt32(7);
		bos.write(third.serialize(HsFieldPresence.mandatory));
		return bos.toByteArray();
	}

	@Test
	public void buildsSerializesAndParsesBack() throws Exception {
		HsCommMessage msg = factory.createMessage(1, 2001, 0);
		// A non-ASCII user key checks that header strings keep their UTF-8 bytes.
		msg.getHeaderRecord().setUserKey("键 key");
		HsCommRecord body = msg.getBodyRecord();
		body.setFieldValue(10, -3);
		// Borders that take the most bytes: int32 minimum, uint32 maximum and a uint64 with bits
		// high in every byte.
		body.setFieldValue(12, Integer.MIN_VALUE);
		body.setUint32Value(14, 65535);
		body.setUint32Value(15, 0xFFFFFFFFL);
		body.setFieldValue(16, -1234567890123L);
		body.setUint64Value(17, 0x0123456789ABCDEFL);
		body.setFieldValue(18, "名字 name");
		body.setFieldValue(19, new byte[] {0, 1, (byte) 0xFF});
		// The array is parsed from arrayBytes with the template attr of index 11 and stored as
		// field 21.
		HsFieldExtAttr arrayAttr = factory.getTemplate(1, 2001, 0).getField(11);
		body.addItem(21, new HsArrayItem(arrayBytes(), 0, arrayAttr.getFixedAttr(), arrayAttr));
		HsCommSequenceItem ticks = body.newSequenceField(30);
		HsCommRecord tick = ticks.newRecord();
		tick.setFieldValue(31, "A");
		tick.setFieldValue(32, 100);
		tick.setFieldValue(33, 5000000000L);
		// Only the first tick has the nested sequence.
		tick.newSequenceField(36).newRecord().setFieldValue(37, "note");
		tick = ticks.newRecord();
		tick.setFieldValue(31, "B");
		// 32 is a delta field, so -7 is a change: the reader computes 100 + (-7) = 93.
		tick.setFieldValue(32, -7);
		tick = ticks.newRecord();
		// Tick C leaves out 32 and sets 33, so 32 keeps 93 while 33 becomes 1.
		tick.setFieldValue(31, "C");
		tick.setFieldValue(33, 1L);

		HsCommMessage parsed = new HsCommMessage(msg.serialize(), factory);
		assertEquals(1, parsed.getBizId());
		assertEquals(2001, parsed.getFuncId());
		assertEquals(0, parsed.getPackageType());
		assertEquals("键 key", parsed.getHeaderRecord().getUserKey());
		HsCommRecord got = parsed.getBodyRecord();
		assertEquals(-3, got.getIntValue(10));
		// Field 11 was never set, so the reader fills in the template default -5.
		assertEquals(-5, got.getIntValue(11));
		assertEquals(Integer.MIN_VALUE, got.getIntValue(12));
		// 13 is optional and unset, so it is not sent and stays absent.
		assertFalse(got.isFieldExist(13));
		assertEquals(65535, got.getIntValue(14));
		assertEquals(0xFFFFFFFFL, got.getItemByFieldId(15).getUint32());
		assertEquals(-1234567890123L, got.getInt64Value(16));
		assertEquals(0x0123456789ABCDEFL, got.getInt64Value(17));
		assertEquals("名字 name", got.getStringValue(18));
		assertArrayEquals(new byte[] {0, 1, (byte) 0xFF}, got.getRawdataValue(19));
		assertFalse(got.isFieldExist(20));
		// each field read once: the default (11) included, the absent optional 13 and 20 left out
		assertEquals(11, got.items.size());

		HsArrayItem array = (HsArrayItem) got.getItemByFieldId(21);
		assertEquals(3, array.getItemCount());
		assertEquals("first", array.getItem(0).getString());
		assertEquals(-9, array.getItem(1).getInt64());
		assertEquals(7, array.getItem(2).getInt32());
		// An index past the last element gives null.
		assertNull(array.getItem(3));

		HsCommSequenceItem gotTicks = (HsCommSequenceItem) got.getItemByFieldId(30);
		assertEquals(3, gotTicks.getRecordCount());
		assertEquals("A", gotTicks.getRecord(0).getStringValue(31));
		assertEquals("note", ((HsCommSequenceItem) gotTicks.getRecord(0).getItemByFieldId(36)).getRecord(0).getStringValue(37));
		// delta adds the previous record's value; an absent copy or delta field keeps it
		assertEquals(93, gotTicks.getRecord(1).getIntValue(32));
		assertEquals(5000000000L, gotTicks.getRecord(1).getInt64Value(33));
		assertEquals(93, gotTicks.getRecord(2).getIntValue(32));
		assertEquals(1L, gotTicks.getRecord(2).getInt64Value(33));
		// A nested sequence is not carried over to the next record.
		assertFalse(gotTicks.getRecord(1).isFieldExist(36));
	}

	@Test
	public void readsErrorNumberAndInfo() {
		HsCommMessage answer = factory.createMessage(3, 1007, 1);
		// Package type 1 is an answer; without an error field getErrorNo returns
		// Integer.MIN_VALUE.
		assertEquals(Integer.MIN_VALUE, new HsCommMessage(answer.serialize(), factory).getErrorNo());

		// The error number goes in as uint32 under ERROR_NO_TAG, the info as a string under
		// ERROR_INFO_TAG.
		answer.getBodyRecord().setUint32Value(HsCommMessage.ERROR_NO_TAG, 401);
		answer.getBodyRecord().setFieldValue(HsCommMessage.ERROR_INFO_TAG, "not logged in");
		HsCommMessage parsed = new HsCommMessage(answer.serialize(), factory);
		assertEquals(401, parsed.getErrorNo());
		assertEquals("not logged in", parsed.getErrorInfo());
	}
}
