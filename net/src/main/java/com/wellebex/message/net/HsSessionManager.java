/*
 * Keeps one session per non-empty id in a static map. createSession returns the stored session for
 * a known id or builds an HsH5Session, and removeSession, also called from destroy, forgets it.
 */
package com.wellebex.message.net;

import com.wellebex.message.HsSessionException;
import com.wellebex.message.interfaces.IH5Session;

import java.util.HashMap;

/**
 * session管理器,负责创建，删除session
 * 
 */
public class HsSessionManager
{
	private static HashMap<String,IH5Session> sSessionMap = new  HashMap<String,IH5Session>();
	
	/**
	 * 创建session
	 * @param id
	 * @return
	 * @throws HsSessionException
	 */
	public static IH5Session createSession(String id)throws HsSessionException
	{
		if (id == null || id.isEmpty()) 
		{
			throw new HsSessionException("session id can't null.");
		}
		
		// A repeated id returns the stored instance rather than a new one, so its settings and
		// listeners are shared.
		if (sSessionMap.containsKey(id)) 
		{
			return sSessionMap.get(id);
		}
		
		HsH5Session aSession = new HsH5Session();
		aSession.setSessionId(id);
		sSessionMap.put(id, aSession);
		return aSession;
	}
	
	/**
	 * 移除session
	 * @param id
	 */
	public static void removeSession(String id)
	{
		// Null, empty or unknown ids are ignored.
		if (id == null || id.isEmpty()) 
		{
			return;
		}
		
		if (sSessionMap.containsKey(id)) 
		{
			sSessionMap.remove(id);
		}
	}
}
