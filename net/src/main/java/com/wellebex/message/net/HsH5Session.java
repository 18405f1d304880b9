package com.wellebex.message.net;

import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsCommRecord;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.interfaces.INetworkResponse;
import com.wellebex.message.interfaces.IOnSessionEvent;
import com.wellebex.message.interfaces.IUserOperationCallback;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * The session that HsSessionManager creates: connects to the server chosen in the settings, syncs
 * the protocol template with a SYN frame, and logs users in and registers them with the SDK's own
 * functions in business 3.
 */
public class HsH5Session extends HsH5SessionBase {
	static final int USER_NAME_TAG = 50;
	static final int PASSWORD_TAG = 51;
	static final int AUTH_TYPE_TAG = 52;
	static final int AUTH_CODE_TAG = 53;
	static final int USER_INFO_TAG = 60;
	static final int INFO_KEY_TAG = 61;
	static final int INFO_VALUE_TAG = 62;

	private INetworkResponse mLoginCallback;

	/**
	 * Returns at once when already connected. Else connects to the default address of the
	 * settings, or on a reconnect to the next one in the list, and asks for the template.
	 */
	@Override
	public synchronized void initiate(IOnSessionEvent callback) {
		super.initiate(callback);
		if (null != mConnection && mConnection.isConnected()) {
			return;
		}
		mStatus = SessionStatus.INITIATING;
		int count = mSettings.getNetworkAddrList().size();
		if (isReconnect && count > 0) {
			mCurrentNetworkAddressIndex = (mCurrentNetworkAddressIndex + 1) % count;
		} else {
			mCurrentNetworkAddressIndex = mSettings.getDefaultNetworkAddr();
		}
		NetworkAddr address = mSettings.getNetworkAddr(mCurrentNetworkAddressIndex);
		TcpConnection connection = new TcpConnection(this);
		connection.setHandler(mRecvCallback);
		if (null != address) {
			connection.setAddress(new InetSocketAddress(address.getServerIP(), address.getServerPort()));
		}
		mConnection = connection;
		if (!connection.connect()) {
			mConnection = null;
			mStatus = SessionStatus.NEW;
			if (null != callback) {
				callback.onEvent(SessionEvents.CONNECTED_FAIL, SessionErrors.CONNECT_FAILED, this);
			}
			return;
		}
		byte[] body = new byte[0];
		connection.send(createSdkMessage(body, createHeader(HsSdkMessage.SDK_SYN, 0, body)).serialize());
	}

	/**
	 * The SYN answer's body is the zlib-compressed template: it is saved to the template file and
	 * loaded.
	 */
	@Override
	protected void processSync(HsSdkMessage msg) {
		SessionEvents event = SessionEvents.CONNECTED_FAIL;
		SessionErrors error = SessionErrors.TEMPLATE_SYNC_FAILED;
		if (null != msg.getMessage()) {
			try (FileOutputStream out = new FileOutputStream(getTemplateFilePath())) {
				out.write(msg.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
			init();
			if (null != mBizs && mBizs.containsKey("0") && null != getHeaderTemplate()) {
				mStatus = SessionStatus.INITIATED;
				event = SessionEvents.INITIATED;
				error = SessionErrors.SUCCESS;
			}
		}
		if (null != mSessionReadyListener) {
			mSessionReadyListener.onEvent(event, error, this);
		}
	}

	@Override
	public boolean setPushCallback(INetworkResponse callback) {
		mLoginCallback = callback;
		return true;
	}

	@Override
	public void printSessionId() {
		System.out.println(getNowTimer() + "session id: " + mSessionId + ", server session id: "
				+ (null == mServerSessionId ? null : new String(mServerSessionId)) + ", status: " + mStatus);
	}

	@Override
	public void loginByUser(String userName, String password, IUserOperationCallback callback) {
		sendMessage(userMessage(H5SDK_MSG_LOGIN, USER_NAME_TAG, userName, PASSWORD_TAG, password),
				userResponse(callback, true));
	}

	@Override
	public void loginByAuthId(String type, String authCode, IUserOperationCallback callback) {
		sendMessage(userMessage(H5SDK_MSG_LOGIN, AUTH_TYPE_TAG, type, AUTH_CODE_TAG, authCode),
				userResponse(callback, true));
	}

	@Override
	public void registerUser(String userName, String password, HashMap<String, String> userInfo,
			IUserOperationCallback callback) {
		HsCommMessage msg = userMessage(H5SDK_MSG_REGISTER_USER, USER_NAME_TAG, userName, PASSWORD_TAG, password);
		putUserInfo(msg, userInfo);
		sendMessage(msg, userResponse(callback, false));
	}

	/**
	 * A request of the SDK's business with a user (or auth type) and its password (or auth code).
	 */
	private HsCommMessage userMessage(int funcId, int userTag, String user, int secretTag, String secret) {
		HsCommMessage msg = createMessage(H5SDK_BIZ, funcId, H5SDK_MSG_PACKAGE_REQUEST);
		msg.getBodyRecord().setFieldValue(userTag, user);
		msg.getBodyRecord().setFieldValue(secretTag, secret);
		return msg;
	}

	/**
	 * The answer carries the user's whole info after the change.
	 */
	@Override
	public void updateUserInfo(HashMap<String, String> userInfo, IUserOperationCallback callback) {
		HsCommMessage msg = createMessage(H5SDK_BIZ, H5SDK_MSG_CHANGE_USER_INFO, H5SDK_MSG_PACKAGE_REQUEST);
		putUserInfo(msg, userInfo);
		sendMessage(msg, userResponse(callback, false));
	}

	/**
	 * A user-info map travels as a sequence of key/value records.
	 */
	private static void putUserInfo(HsCommMessage msg, HashMap<String, String> userInfo) {
		if (null == userInfo) {
			return;
		}
		HsCommSequenceItem sequence = msg.getBodyRecord().newSequenceField(USER_INFO_TAG);
		for (Map.Entry<String, String> entry : userInfo.entrySet()) {
			HsCommRecord record = sequence.newRecord();
			record.setFieldValue(INFO_KEY_TAG, entry.getKey());
			record.setFieldValue(INFO_VALUE_TAG, entry.getValue());
		}
	}

	/**
	 * A successful login keeps the server session id, which sendMessage puts into every later
	 * request; the login callback hears of each login.
	 */
	private INetworkResponse userResponse(final IUserOperationCallback callback, final boolean login) {
		return new INetworkResponse() {
			@Override
			public void handleMessage(MessageErrors errors, HsCommMessage msg) {
				if (login && MessageErrors.MSG_SUCCESS == errors) {
					mServerSessionId = msg.getHeaderRecord().getRawdataValue(SESSION_ID_TAG);
				}
				if (null != callback) {
					callback.onResult(errors, msg);
				}
				if (login && null != mLoginCallback) {
					mLoginCallback.handleMessage(errors, msg);
				}
			}
		};
	}
}
