/*
 * Static helpers for the wire format: fixed-width integer byte conversion, presence-map bit tests,
 * and stop-bit integers. In a stop-bit integer each byte carries 7 data bits, and the byte with
 * bit 7 set ends the field. GetBlockLength finds a field's length. The Decode methods build the
 * value from it, set the item's exist flag, value and TotalBytes, and return the bytes consumed so
 * the caller can advance its offset. Optional fields treat 0 as absent and shift other values down
 * by one. The GetBytes methods give the stop-bit length a value needs.
 */
package com.wellebex.message;

import com.wellebex.message.fields.HsInt32Item;
import com.wellebex.message.fields.HsInt64Item;
import com.wellebex.message.fields.HsUint32Item;
import com.wellebex.message.fields.HsUint64Item;
import com.wellebex.message.template.HsFieldPresence;

/**
 * Message utility helper methods.
 * 
 */
public class Utils {

    /**
     * 将int值转换为字节数组，little
     *
     * @param n
     *            int值
     */
    public static byte[] intToLittleEndianBytes(int n) {
        // Lowest byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}.
        byte[] b = new byte[4];
        b[0] = (byte) (n & 0xff);
        b[1] = (byte) (n >> 8 & 0xff);
        b[2] = (byte) (n >> 16 & 0xff);
        b[3] = (byte) (n >> 24 & 0xff);
        return b;
    }
    
    /**
     * 将字节数组的低三个字节转换为int值，little
     *
     * @param b
     *            字节数组
     */
    public static int LittleEndianBytesToInt(byte[] b) {
        // Only indexes 0 to 2 are read, so the result stays between 0 and 0xFFFFFF, and the array
        // needs at least three elements.
        int s = 0;
        s += b[0] & 0xff;// 最低位
        s += b[1] << 8 & 0xff00;
        s += b[2] << 16 & 0xff0000;
        return s;
    }

    /**
     * @param str
     *            待判断的字符串
     * @return Boolean 是否为空，空/null则返回true，非空返回false
     */
    public static boolean isEmpty(String str) {

        return (str == null || str.length() == 0);

    }

	/** 获取有效值索引*/
	public static boolean haveValue(byte[] buffer, int pmapIdx, int offset){
        // Each map byte holds seven flags in bits 6 down to 0, leaving bit 7 out. For example,
        // index 9 maps to byte 1, bit 4, mask 0x10, and offset shifts the byte index. An index
        // past the end reads as not present.
        int iBytes = pmapIdx / 7;
        int iBit = 6 - (pmapIdx % 7);
        if( (iBytes + offset) > (buffer.length - 1)){
            return false;
        }
        return ( (buffer[iBytes + offset] & (1 << iBit)) != 0);
	}
	
	/** 设置有效值索引*/
	public static void setPmapValue(byte[] buffer, int pmapIdx){
		int iBytes = pmapIdx / 7;
		// Uses the same mapping as haveValue but without an offset; an index beyond the buffer is
		// ignored.
		if(iBytes >= buffer.length) return;
        int iBit = 6 - (pmapIdx % 7);
        buffer[iBytes] |= (1 << iBit);
	}
	
	/**
	 * With asc true the byte at offset+3 becomes most significant (little-endian); with asc false
	 * the byte at offset does.
	 */
	public static int getUint32(byte[] buffer, int offset, boolean asc) {
		if (buffer == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (buffer.length - offset< 4) {
			throw new IllegalArgumentException("byte array size < 4 !");
		}
		int r = 0;
        if (asc) {
    		for (int i = 3; i >= 0; i--) {
    			r <<= 8;
    			r |= (buffer[offset + i] & 0xff);
    		}
		} else {
    		for (int i = 0; i < 4; i++) {
    			r <<= 8;
    			r |= (buffer[offset + i] & 0xff);
    		}
		}
		return r;
	}
	
	public static int DecodeUint32(byte[] buffer, int offset, HsFieldPresence byPres, HsUint32Item item){
		// A length of 0 means the buffer ended before a stop bit, so nothing was consumed.
		int length = GetBlockLength(buffer, offset);
		if(length <= 0){
            item.setExist(false);
			return length;
		}
		item.setExist(true);
		
		long value = 0;
		// Bytes before the last have bit 7 clear, so each adds exactly 7 bits without a mask: 0x01
		// 0x82 gives (1 << 7) | 2 = 130.
		for (int i = 0; i < length - 1; i++) 
		{
			value <<= 7;
			value |= buffer[i + offset];
		}
		value <<= 7;
		value |= buffer[length - 1 + offset] & 0x7F;
		// Optional values are stored as value+1 so that 0 can mean absent: 130 decodes to 129.
		if (HsFieldPresence.optional == byPres){
			if(value > 0){
				value--;
            }
			else if ( 0 == value ){
                item.setExist(false);
            }
		}

		item.setUint32(value);
		item.TotalBytes = length;
		
		return length;
	}
	
	public static int DecodeInt32(byte[] buffer, int offset, HsFieldPresence byPres, HsInt32Item item){
		int iValue = 0;
		int length = GetBlockLength(buffer, offset);
		// Returns 0 and leaves the item untouched when no stop bit is found.
		if(length<=0) return length;
		int idx = offset;
		item.setExist(true);
		// Bit 6 of the first byte is the sign. When it is set the accumulator starts as all ones,
		// so the shifts keep it negative: the single byte 0xFF gives -1.
		byte sign_mask = (byte) (0x80 >> 1);
		if ((buffer[idx] & sign_mask) != 0)
			iValue = ~iValue;
		for (int i = 0; i < length - 1; i++) {
			iValue <<= 7;
			iValue |= buffer[i + idx];
		}
		iValue <<= 7;

		iValue |= buffer[idx + length - 1] & 0x007F;
		// Only positive optional values are shifted down; negative ones are kept as read, and 0
		// means absent.
		if (HsFieldPresence.optional == byPres){
			if(iValue > 0)
				iValue--;
			else if (0 == iValue)
            	item.setExist(false);
		}
		item.setInt32(iValue);
		item.TotalBytes = length;
		return length;
	}
	
	/**
	 * Counts from offset up to and including the first byte with bit 7 set, so 0x05 0x85 gives 2.
	 * Returns 0 if the buffer ends first.
	 */
	public  static int GetBlockLength(byte[] buffer, int offset) {
		int idx = offset;
		for (int i = 0; i + offset < buffer.length; i++, idx++) {
			if ((buffer[idx] & 0x80) != 0) {
				return i + 1;
			}
		}
		return 0;
	}
	
	public static int DecodeInt64(byte[] buffer, int offset, HsFieldPresence presence, HsInt64Item hsInt64Item) {
		long llValue = 0;
		int length = GetBlockLength(buffer, offset);
		if (length <= 0){
		    hsInt64Item.setExist(false);
			return length;
		}
		hsInt64Item.setExist(true);
		int sign_mask = 0x80 >> 1;
		if ((buffer[offset] & sign_mask) != 0)
			llValue = ~llValue;
		for (int i = 0; i < length - 1; i++) {
			llValue <<= 7;
			llValue |= buffer[i + offset];
		}
		llValue <<= 7;
		llValue |= buffer[length - 1 + offset] & 0x7F;
		if (HsFieldPresence.optional == presence){
			// Without the sign bit the value is positive: Long.MAX_VALUE plus one reads as Long.MIN_VALUE.
			if(llValue > 0 || (llValue < 0 && (buffer[offset] & sign_mask) == 0))
				llValue--;
			else if (0 == llValue)
                hsInt64Item.setExist(false);
		}
		hsInt64Item.setInt64(llValue);
		hsInt64Item.TotalBytes = length;
		return length;
		
	}
	
    public static int DecodeUint64(byte[] buffer, int offset, HsFieldPresence presence, HsUint64Item hsUint64Item){
		long llValue = 0;  
		int length = GetBlockLength(buffer, offset);  
        if (length <= 0)  
        {  
        	hsUint64Item.setExist(false);  
            return length;  
        }  
        else  
        {  
        	hsUint64Item.setExist(true);  
        }  

        for (int i = 0; i < length - 1; i++)  
        {  
            llValue <<= 7;  
            llValue |= buffer[i + offset];  
        }  

        llValue <<= 7;  
        llValue |= (buffer[offset + length - 1] & 0x7F);
        // Every nonzero value is decremented, including unsigned values above Long.MAX_VALUE that
        // read as negative.
        if (HsFieldPresence.optional == presence)  
        {  
            if (llValue != 0){
            	llValue--;
            }
            else if (0 == llValue){
            	hsUint64Item.setExist(false);  
            }
        }  
        hsUint64Item.setInt64(llValue);  
        hsUint64Item.TotalBytes = length;  
  
        return length;  
	}
	
	/**
	 * Positive and negative limits for 1 to 4 stop-bit bytes, where the first byte's bit 6 is the
	 * sign. For example, 63 needs one byte, 64 needs two, and -64 needs one.
	 */
	final static int[] g_Int32EncodeBorderPositive = new int[] {0x0000003F, 0x00001FFF, 0x000FFFFF, 0x07FFFFFF};
	final static int[] g_Int32EncodeBorderNegative = new int[] {0xFFFFFFC0, 0xFFFFE000, 0xFFF00000, 0xF8000000};

	/**
	 * The first limit the value is not below gives i+1 bytes; anything below all four needs 5.
	 */
	public static int GetBytesInt32Negative(int value)
	{
		for (int i = 0; i < g_Int32EncodeBorderNegative.length; i++){
			if (value >= g_Int32EncodeBorderNegative[i])
			{
				return i + 1;
			}
		}

		return 5;
	}

	/**
	 * The first limit the value does not exceed gives i+1 bytes; anything larger needs 5.
	 */
	public static int GetBytesInt32Positive(int value)
	{
		for (int i = 0; i < g_Int32EncodeBorderPositive.length; i++){
			if (value <= g_Int32EncodeBorderPositive[i])
			{
				return i + 1;
			}
		}

		return 5;
	}
	
	/**
	 * Unsigned limits have no sign bit, so one byte holds up to 0x7F. For example, 127 takes one
	 * byte and 200 takes two.
	 */
	final static long[] g_Uint32EncodeBorder = new long[] { 0x0000007F, 0x00003FFF, 0x001FFFFF, 0x0FFFFFFF };

	public static int GetBytesUint32(long value)
	{
	    for (int i = 0; i < g_Uint32EncodeBorder.length; i++)   
        {   
            if (value <= g_Uint32EncodeBorder[i])   
            {   
                return i + 1;   
            }   
        }   
  
        return 5;	
	}
	
	/**
	 * The 64-bit signed limits cover 1 to 9 bytes, and values beyond the ninth limit need 10.
	 */
	final static long[] g_Int64EncodeBorderPositive = new long[] { 0x0000003F, 0x00001FFF, 0x000FFFFF, 0x07FFFFFF, 0x03FFFFFFFFL, 0x01FFFFFFFFFFL, 0xFFFFFFFFFFFFL, 0x007FFFFFFFFFFFFFL, 0x3FFFFFFFFFFFFFFFL };
	final static long[] g_Int64EncodeBorderNegative = new long[] { 0xFFFFFFFFFFFFFFC0L, 0xFFFFFFFFFFFFE000L, 0xFFFFFFFFFFF00000L,
			0xFFFFFFFFF8000000L, 0xFFFFFFFC00000000L, 0xFFFFFE0000000000L, 0xFFFF000000000000L, 0xFF80000000000000L,
			0xC000000000000000L };

	public static int GetBytesInt64Negative(long value)
	{
		for (int i = 0; i < g_Int64EncodeBorderNegative.length; i++){
			if (value >= g_Int64EncodeBorderNegative[i])
			{
				return i + 1;
			}
		}

		return 10;
	}

	public static int GetBytesInt64Positive(long value)
	{
		for (int i = 0; i < g_Int64EncodeBorderPositive.length; i++){
			if (value <= g_Int64EncodeBorderPositive[i])
			{
				return i + 1;
			}
		}

		return 10;
	}
	
	final static long[] g_Uint64EncodeBorder = new long[] { 0x000000007F, 0x0000003FFF, 0x00001FFFFF, 0x0FFFFFFF, 0x07FFFFFFFFL, 0x03FFFFFFFFFFL, 0x1FFFFFFFFFFFFL, 0x00FFFFFFFFFFFFFFL, 0x7FFFFFFFFFFFFFFFL };
	
	public static int GetBytesUint64(long value)
	{
		for (int i = 0; i < g_Uint64EncodeBorder.length; i++){
			// The comparison is unsigned, so a negative long counts as above Long.MAX_VALUE: -1
			// returns 10.
			if (Long.compareUnsigned(value, g_Uint64EncodeBorder[i]) <= 0){
				return i + 1;
			}
		}
		return 10;
	}
	
	/**
	 * With asc true buf[offset+1] becomes the high byte; with asc false buf[offset] does.
	 */
	public static final short getShort(byte[] buf, int offset, boolean asc) {
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (buf.length - offset< 2) {
			throw new IllegalArgumentException("byte array size < 2 !");
		}
		short r = 0;
        if (asc) {
    		for (int i = offset + (2 - 1); i >= offset; i--) {
    			r <<= 8;
    			r |= (buf[i] & 0xff);
    		}
		} else {
    		for (int i = 0; i < 2; i++) {
    			r <<= 8;
    			r |= (buf[offset + i] & 0xff);
    		}
		}
		return r;
	}
	
	/**
	 * With asc true 0x1234 gives {0x12, 0x34}; with asc false it gives {0x34, 0x12}.
	 */
	public static final byte[] getShortBytes(short s, boolean asc) {
		byte buf[] = new byte[2];
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) {
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}
		} else {
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) (s & 0x00ff);
				s >>= 8;
			}
		}
		return buf;
	}
	
	/**
	 * Uses the same byte order as getUint32: with asc true, offset+3 is the most significant byte.
	 */
	public static final int getInt(byte[] buf, int offset, boolean asc) {
		if (buf == null) {
			throw new IllegalArgumentException("byte array is null!");
		}
		if (buf.length - offset< 4) {
			throw new IllegalArgumentException("byte array size < 4 !");
		}
		
		int r = 0;
        if (asc) {
    		for (int i = 3; i >= 0; i--) {
    			r <<= 8;
    			r |= (buf[offset + i] & 0xff);
    		}
		} else {
    		for (int i = 0; i < 4; i++) {
    			r <<= 8;
    			r |= (buf[offset + i] & 0xff);
    		}
		}
		return r;
	}
	
	/**
	 * With asc true 0x12345678 gives {0x12, 0x34, 0x56, 0x78}; asc false reverses that order.
	 */
	public static final byte[] getIntBytes(int s, boolean asc) {
		byte buf[] = new byte[4];
		if (asc) {
			for (int i = buf.length - 1; i >= 0; i--) {
				buf[i] = (byte) (s & 0xff);
				s >>= 8;
			}
		} else {
			for (int i = 0; i < buf.length; i++) {
				buf[i] = (byte) (s & 0xff);
				s >>= 8;
			}
		}
		return buf;
	}
}
