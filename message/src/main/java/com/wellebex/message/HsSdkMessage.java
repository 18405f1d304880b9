/*
 * Wraps one SDK message as a protocol header plus a body held as raw bytes and, for flag 'M', as
 * an HsCommMessage parsed with the given factory. Each instance takes a number from a static
 * counter when it is built. setMessage(HsCommMessage) writes that number into the body's user key,
 * and getSequenceNo reads it back. The header must be set before raw bytes are set, or parsing
 * waits until getCommMessage.
 */
package com.wellebex.message;

import com.wellebex.message.interfaces.INetworkResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** 对各种消息的封装
 * @see HsProtoHeader
 * */
public class HsSdkMessage {
    /**
     * Matched against the header's proto flag: 'S' marks a sync message, and 'M' a business
     * message whose body can be parsed.
     */
    public static byte SDK_SYN = 'S';
    public static byte SDK_MSG = 'M';
    private long mSequenceNo;//本次消息请求的唯一标示
    private HSMessageFoctory mFoctory;
    /** 消息头*/
    private HsProtoHeader mHeader;
    /** 业务消息体*/
    private byte[] mMessageData;
    /** 对象消息体*/
    private  HsCommMessage mCommMessage;
    /** 请求消息对象-业务层上下文扩展信息*/
    public Object extra;
    /** 请求消息对象-超时时间(ms)*/
    public int timeout;
    /** 请求消息对象-重发次数*/
    public int sendedTimes;
    /** 请求消息对象-最大发送次数*/
    public int maxSendTimes;
    /** 请求消息对象-通知回调*/
    public INetworkResponse callback;
    /** 消息发送时间*/
    private long mSendedTime;
    
    public long getSendTime(){
    	return mSendedTime;
    }
    public void setSendTime(long stime){
    	mSendedTime = stime;
    }
    /**
     * Before any setSendTime call the stored time is 0, so this returns the current epoch
     * milliseconds.
     */
    public long getIntervalTime(){
    	return System.currentTimeMillis() - mSendedTime;
    }
    /**
     * @param foctory : 创建消息解析器
     * */
    public HsSdkMessage(HSMessageFoctory foctory){
    	mFoctory = foctory;
    	mSequenceNo = generateMessageId();
    }
    public HsProtoHeader getHeader() {
		return mHeader;
	}
	public void setHeader(HsProtoHeader header) {
		this.mHeader = header;
	}
	public byte[] getMessage() {
		return mMessageData;
	}
	/**
	 * The body is parsed at once only when a header with flag 'M' is already set. Otherwise
	 * getCommMessage parses it later, and that path does not copy mSequenceNo into the parsed
	 * object.
	 */
	public void setMessage(byte[] message) {
		this.mMessageData = message;
		if(null != mHeader && null != mMessageData && mHeader.getProtoFlag() == SDK_MSG){
			mCommMessage = new HsCommMessage(mMessageData, mFoctory);
		    mCommMessage.SequenceNo = this.mSequenceNo;
		}
	}
	/**
	 * Prefixes the user key with the sequence number and '#': number 42 with key "abc" gives
	 * "42#abc", and a null key gives "42#". The body is then re-serialized so both forms agree,
	 * and null clears both.
	 */
	public void setMessage(HsCommMessage message) {
		this.mCommMessage = message;
		if(null != message){
			String uk = message.getHeaderRecord().getUserKey();
			if(null == uk)
				uk = "";
			uk = mSequenceNo+"#"+uk;
			message.getHeaderRecord().setUserKey(uk);
			
		}
		this.mMessageData = null != message ? message.serialize() : null;
	}
	public HsCommMessage getCommMessage() {
		if(null == mCommMessage){
			if(null != mHeader && null != mMessageData && mHeader.getProtoFlag() == SDK_MSG)
				mCommMessage = new HsCommMessage(mMessageData, mFoctory);
		}
		return mCommMessage;
	}
	public boolean isSyn(){
		return null != mHeader && mHeader.getProtoFlag() == SDK_SYN;
	}
	public boolean isMessage(){
		return null != mHeader && mHeader.getProtoFlag() == SDK_MSG;
	}
    /**
     * The header's body length is set from the body before both are written, so a null header or
     * body throws before any write.
     */
    public byte[] serialize(){
    	ByteArrayOutputStream dataToSend = new ByteArrayOutputStream();
        try {
            this.mHeader.setmBodyLength(mMessageData.length);
            dataToSend.write(this.mHeader.serialize());
            dataToSend.write(mMessageData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataToSend.toByteArray();
    }
    /**
     * Takes the text before the first '#' as the number, so "42#abc" gives 42, and stores it. Keys
     * without '#' keep the number assigned at construction.
     */
    public long getSequenceNo(){
    	if(null != mCommMessage){
    	   String uKey = mCommMessage.getHeaderRecord().getUserKey();
    	   if(null != uKey && uKey.contains("#")){
    		   mSequenceNo = Long.parseLong(uKey.split("#")[0]);
    	   }
    	}
    	return mSequenceNo;
    }

    /**
     * 静态的自增变量，生成一个对客户端唯一的，递增的序列号
     */
    protected static long sCurrentMessageId = 0;
    /**
     * Generates the next incremental message ID, wrapping back to 1 after Long.MAX_VALUE.
     */
    protected static long generateMessageId() {
        // The counter is shared by all instances. At Long.MAX_VALUE it resets, so the next number
        // is 1, not 0.
        if (sCurrentMessageId == Long.MAX_VALUE)
            sCurrentMessageId = 0;
        sCurrentMessageId++;
        return sCurrentMessageId;
    }

}
