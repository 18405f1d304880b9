/*
 * Checks the low-level encoding rules: how pmap flags sit in their bytes, the stop-bit size of
 * each integer type at its borders, the sign bit and the plus-one of optional values, and a
 * bytevector whose length runs past its buffer. The roundTrip helper serializes an item and checks
 * the byte count. It then rebuilds an item of the same class through its (buffer, offset, fixed
 * attr, ext attr) constructor and compares value, size and existence. The last test covers the log
 * file and the stop watch output.
 */
package com.wellebex.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellebex.message.fields.HsBytevectorItem;
import com.wellebex.message.fields.HsFieldItem;
import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsInt64Item;
import com.wellebex.message.fields.HsUint32Item;
import com.wellebex.message.fields.HsUint64Item;
import com.wellebex.message.template.HsFieldExtAttr;
import com.wellebex.message.template.HsFieldFixedAttr;
import com.wellebex.message.template.HsFieldPresence;
import com.wellebex.message.utils.HsWatchTimeUtil;
import com.wellebex.message.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The pmap and stop-bit rules that every field rests on, and the utilities. */
public class CodecRulesTest {

	/**
	 * setInt64 serves every integer class, since HsInt32Item and its subclasses keep the full long
	 * in mValue.
	 */
	private static HsFieldItem item(HsFieldItem item, long value) {
		item.setInt64(value);
		return item;
	}

	/** Serializes, checks the size, decodes with the same class and checks the value. */
	private static byte[] roundTrip(HsFieldItem item, HsFieldPresence presence, int size) throws Exception {
		byte[] bytes = item.serialize(presence);
		assertEquals("bytes of " + item.getInt64(), size, bytes.length);
		// The decoder reads presence from the ext attr only when a fixed attr is given; without
		// one it would decode as mandatory.
		HsFieldExtAttr attr = new HsFieldExtAttr();
		attr.setPresence(presence);
		attr.setFixedAttr(new HsFieldFixedAttr());
		HsFieldItem decoded = item.getClass()
				.getConstructor(byte[].class, int.class, HsFieldFixedAttr.class, HsFieldExtAttr.class)
				.newInstance(bytes, 0, attr.getFixedAttr(), attr);
		assertEquals(item.getInt64(), decoded.getInt64());
		// TotalBytes must equal the bytes consumed, or the next field of a record would be read at
		// the wrong offset.
		assertEquals(size, decoded.TotalBytes);
		assertTrue(decoded.isExist());
		return bytes;
	}

	@Test
	public void pmapHoldsSevenFlagsAByteHighestFirst() {
		// Two pmap bytes hold flags 0 to 13; flag 14 would need a third byte and leaves these two
		// unchanged.
		byte[] pmap = new byte[2];
		Utils.setPmapValue(pmap, 0);
		Utils.setPmapValue(pmap, 6);
		Utils.setPmapValue(pmap, 7);
		Utils.setPmapValue(pmap, 14);
		// Flag 0 is bit 6 (0x40) and flag 6 bit 0 (0x01) of the first byte, so 0x41; flag 7 starts
		// the second byte at 0x40; bit 7 of each byte is never a flag.
		assertArrayEquals(new byte[] {0x41, 0x40}, pmap);
		// The pmap sits at index 1, after a leading byte 9, and the calls pass that start.
		byte[] buffer = {9, 0x41, 0x40};
		assertTrue(Utils.haveValue(buffer, 0, 1));
		assertFalse(Utils.haveValue(buffer, 1, 1));
		assertTrue(Utils.haveValue(buffer, 7, 1));
		assertFalse(Utils.haveValue(buffer, 14, 1));
	}

	@Test
	public void stopBitBordersOfEachIntegerType() throws Exception {
		HsFieldPresence m = HsFieldPresence.mandatory;
		// Seven bits a byte, one of them the sign: one byte covers -64 to 63, four bytes 28 bits,
		// so up to 0x07FFFFFF and down to -0x08000000; one more either way needs a fifth byte.
		int[][] int32 = {{63, 1}, {64, 2}, {-64, 1}, {-65, 2}, {0x07FFFFFF, 4}, {0x08000000, 5},
				{-0x08000000, 4}, {-0x08000001, 5}, {Integer.MAX_VALUE, 5}, {Integer.MIN_VALUE, 5}};
		for (int[] c : int32) {
			roundTrip(item(new HsInt32Item(), c[0]), m, c[1]);
		}
		// Unsigned values have no sign bit: 127 fits one byte and 0x0FFFFFFF four.
		long[][] uint32 = {{127, 1}, {128, 2}, {0x0FFFFFFFL, 4}, {0x10000000L, 5}, {0xFFFFFFFFL, 5}};
		for (long[] c : uint32) {
			roundTrip(item(new HsUint32Item(), c[0]), m, (int) c[1]);
		}
		// Nine bytes give 63 bits with the sign, so 0x3FFFFFFFFFFFFFFF is the largest nine-byte
		// int64.
		long[][] int64 = {{63, 1}, {-64, 1}, {-65, 2}, {0x3FFFFFFFFFFFFFFFL, 9}, {0x4000000000000000L, 10},
				{Long.MAX_VALUE, 10}, {Long.MIN_VALUE, 10}, {-0x4000000000000000L, 9}};
		for (long[] c : int64) {
			roundTrip(item(new HsInt64Item(), c[0]), m, (int) c[1]);
		}
		// As uint64, Long.MIN_VALUE and -1 are values of 64 bits and need ten bytes; 56 bits fit
		// eight.
		long[][] uint64 = {{127, 1}, {128, 2}, {0x00FFFFFFFFFFFFFFL, 8}, {0x0100000000000000L, 9}, {Long.MAX_VALUE, 9},
				{Long.MIN_VALUE, 10}, {-1L, 10}};
		for (long[] c : uint64) {
			roundTrip(item(new HsUint64Item(), c[0]), m, (int) c[1]);
		}
	}

	@Test
	public void signBitAndOptionalValuePlusOne() throws Exception {
		HsFieldPresence m = HsFieldPresence.mandatory;
		HsFieldPresence o = HsFieldPresence.optional;
		// -1 is seven one-bits 0x7F plus the stop bit 0x80, giving 0xFF.
		assertArrayEquals(new byte[] {(byte) 0xFF}, roundTrip(item(new HsInt32Item(), -1), m, 1));
		// 64 sets bit 6, the sign position, so it needs a leading 0x00 byte; the last byte is 0x40
		// | 0x80 = 0xC0.
		assertArrayEquals(new byte[] {0x00, (byte) 0xC0}, roundTrip(item(new HsInt32Item(), 64), m, 2));
		// -65 in 14 bits is 0x3FBF: high seven bits 0x7F, low seven 0x3F plus the stop bit, 0xBF.
		assertArrayEquals(new byte[] {0x7F, (byte) 0xBF}, roundTrip(item(new HsInt64Item(), -65), m, 2));
		// optional: a value that is not negative goes out plus one, a negative one as it is
		assertArrayEquals(new byte[] {(byte) 0x81}, roundTrip(item(new HsUint32Item(), 0), o, 1));
		assertArrayEquals(new byte[] {(byte) 0x81}, roundTrip(item(new HsInt32Item(), 0), o, 1));
		// 63 goes out as 64, so it takes the same two bytes as a mandatory 64.
		assertArrayEquals(new byte[] {0x00, (byte) 0xC0}, roundTrip(item(new HsInt32Item(), 63), o, 2));
		assertArrayEquals(new byte[] {(byte) 0xFF}, roundTrip(item(new HsInt64Item(), -1), o, 1));
		roundTrip(item(new HsUint32Item(), 0xFFFFFFFFL), o, 5);
		// 0x7F plus one is 0x80, which no longer fits seven bits.
		roundTrip(item(new HsUint64Item(), 0x7F), o, 2);
		// Long.MAX_VALUE plus one needs all 64 bits, ten bytes against nine when mandatory.
		roundTrip(item(new HsUint64Item(), Long.MAX_VALUE), o, 10);
	}

	@Test
	public void bytevectorLongerThanItsBufferIsAbsent() {
		// 0x85 is one stop-bit byte carrying 5 as the length, but only one byte follows it.
		HsBytevectorItem cut = new HsBytevectorItem(new byte[] {(byte) 0x85, 'a'}, 0, null, null);
		assertFalse(cut.isExist());
		assertNull(cut.getString());
	}

	@Test
	public void logWritesToFileAndStopWatchEndsTheWatch() throws Exception {
		LogUtils.getInstance().write("log line from the test");
		// The line is read back from h5sdk.log in the working directory.
		assertTrue(new String(Files.readAllBytes(Paths.get("h5sdk.log")), "UTF-8").contains("log line from the test"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what HsWatchTimeUtil prints, and put back in finally
		// even if a call throws.
		System.setOut(new PrintStream(printed));
		try {
			HsWatchTimeUtil.startWatch();
			HsWatchTimeUtil.logTime("running");
			HsWatchTimeUtil.stopWatch();
			HsWatchTimeUtil.logTime("stopped");
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("running"));
		// logTime prints only between startWatch and stopWatch.
		assertFalse(printed.toString().contains("stopped"));
	}
}
