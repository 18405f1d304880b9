/*
 * Abstract source of record templates: subclasses fill mBizs in init(), keyed by the decimal
 * business id, and each lookup calls init() first whenever the map is null or empty. The header
 * template is record (0, 0) of business "0", and createMessage builds an HsCommMessage bound to
 * this factory.
 */
package com.wellebex.message;

import com.wellebex.message.template.HsBiz;
import com.wellebex.message.template.HsRecordTemplate;

import java.util.HashMap;

public abstract class HSMessageFoctory {
	protected HashMap<String, HsBiz> mBizs;
	
	private void ensureBizs(){
		if(mBizs == null || mBizs.isEmpty()){
			init();
		}
	}
	
	public abstract void init();

	public HsRecordTemplate getHeaderTemplate() {
		ensureBizs();
		if (null == mBizs) {
			return null;
		}
		return mBizs.get("0").getRecord(0, 0);
	}

	public HsRecordTemplate getTemplate(int biz, int funcId, int packageType) {
		ensureBizs();
		
		if (null == mBizs) {
			return null;

		}

		// An unknown business id gives null rather than a failed lookup.
		if (mBizs.get(String.valueOf(biz)) == null) {
			return null;
		}
		return mBizs.get(String.valueOf(biz)).getRecord(funcId, packageType);
	}

	public HsCommMessage createMessage(int biz, int funcId,
			int packageType) {
		HsCommMessage msg = new HsCommMessage(this);
		// 设置业务号
		msg.setBizId(biz);
		// 设置功能号
		msg.setFuncId(funcId);
		// 设置包类型
		msg.setPackageType(packageType);
		return msg;
	}
 
	public byte[] sessionId;
}
