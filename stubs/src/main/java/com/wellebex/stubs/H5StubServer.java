package com.wellebex.stubs;

import com.wellebex.message.HSMessageFoctory;
import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsCommRecord;
import com.wellebex.message.HsProtoHeader;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.Utils;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.template.TemplateParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.DeflaterOutputStream;

/**
 * STAND-IN for the message server, which can't be had: a small server on 127.0.0.1 that serves the
 * protocol template beside it (h5_protocol_template.xml) and answers the SDK's functions from what
 * it receives, with users and sessions kept in memory. It reads frames with HsProtoHeader and
 * bodies with the project's own codec over the same template.
 */
public class H5StubServer extends HSMessageFoctory {
	static final int SDK_BIZ = 3;
	static final int LOGIN = 1001;
	static final int HEARTBEAT = 1003;
	static final int REGISTER_USER = 1004;
	static final int CHANGE_USER_INFO = 1007;
	static final int ANSWER = 1;
	static final int PUSH = 4;
	static final int SESSION_ID_TAG = 8;
	static final int USER_NAME_TAG = 50;
	static final int PASSWORD_TAG = 51;
	static final int AUTH_TYPE_TAG = 52;
	static final int AUTH_CODE_TAG = 53;
	static final int USER_INFO_TAG = 60;
	static final int INFO_KEY_TAG = 61;
	static final int INFO_VALUE_TAG = 62;
	static final int ERROR_LOGIN = 101;
	static final int ERROR_USER_EXISTS = 102;
	static final int ERROR_NOT_LOGGED_IN = 103;

	private final ServerSocket mServer;
	private final byte[] mTemplate;
	private final String mTemplateFile;
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, Map<String, String>> mUserInfo = new HashMap<String, Map<String, String>>();
	private final Map<String, String> mSessions = new HashMap<String, String>();
	private final List<Socket> mClients = new ArrayList<Socket>();

	public H5StubServer(int port) throws IOException {
		ByteArrayOutputStream compressed = new ByteArrayOutputStream();
		try (InputStream in = H5StubServer.class.getResourceAsStream("/h5_protocol_template.xml");
				OutputStream out = new DeflaterOutputStream(compressed)) {
			byte[] buffer = new byte[4096];
			for (int len; (len = in.read(buffer)) != -1;) {
				out.write(buffer, 0, len);
			}
		}
		mTemplate = compressed.toByteArray();
		File file = File.createTempFile("h5_stub_template", ".z");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(mTemplate);
		}
		mTemplateFile = file.getPath();
		mServer = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	@Override
	public void init() {
		mBizs = new TemplateParser(mTemplateFile).getBizs();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** Accepts connections on a thread of its own, a thread a connection. */
	public H5StubServer start() {
		new Thread(new Runnable() {
			public void run() {
				while (!mServer.isClosed()) {
					try {
						final Socket client = mServer.accept();
						synchronized (mClients) {
							mClients.add(client);
						}
						new Thread(new Runnable() {
							public void run() {
								serve(client);
							}
						}, "stub-client").start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "stub-accept").start();
		return this;
	}

	/** Drops every open connection; the server goes on listening. */
	public void closeConnections() {
		synchronized (mClients) {
			for (Socket client : mClients) {
				try {
					client.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			mClients.clear();
		}
	}

	public void close() throws IOException {
		mServer.close();
		closeConnections();
	}

	private void serve(Socket client) {
		try {
			DataInputStream in = new DataInputStream(client.getInputStream());
			OutputStream out = client.getOutputStream();
			byte[] head = new byte[HsProtoHeader.HEADER_SIZE];
			while (true) {
				in.readFully(head);
				HsProtoHeader header = new HsProtoHeader(head);
				byte[] body = new byte[header.getBodyLength()];
				in.readFully(body);
				if (header.getProtoFlag() == HsSdkMessage.SDK_SYN) {
					write(out, HsSdkMessage.SDK_SYN, 0, mTemplate);
				} else {
					answer(out, new HsCommMessage(body, this));
				}
			}
		} catch (Exception e) {
			// the client went away, or sent what is no frame: the connection ends
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static void write(OutputStream out, byte flag, int funcId, byte[] body) throws IOException {
		HsProtoHeader header = new HsProtoHeader();
		header.setProtoFlag(flag);
		header.setmBodyLength(body.length);
		header.setMessageAttr((short) 1);
		header.setMessageId(funcId);
		out.write(header.serialize());
		out.write(body);
		out.flush();
	}

	/**
	 * Every answer keeps the request's business, function and user key. A function that the
	 * template has no answer for gets none.
	 */
	private void answer(OutputStream out, HsCommMessage request) throws IOException {
		int biz = request.getBizId();
		int func = request.getFuncId();
		if (null == getTemplate(biz, func, ANSWER)) {
			return;
		}
		HsCommMessage answer = createMessage(biz, func, ANSWER);
		answer.getHeaderRecord().setUserKey(request.getHeaderRecord().getUserKey());
		HsCommRecord in = request.getBodyRecord();
		HsCommRecord body = answer.getBodyRecord();
		if (SDK_BIZ != biz) {
			body.getmFieldsMap().putAll(in.getmFieldsMap());
			write(out, HsSdkMessage.SDK_MSG, func, answer.serialize());
			HsCommMessage push = createMessage(biz, func, PUSH);
			push.getBodyRecord().getmFieldsMap().putAll(in.getmFieldsMap());
			write(out, HsSdkMessage.SDK_MSG, func, push.serialize());
			return;
		}
		synchronized (this) {
			if (LOGIN == func) {
				login(in, answer);
			} else if (REGISTER_USER == func) {
				String name = in.getStringValue(USER_NAME_TAG);
				if (mPasswords.containsKey(name)) {
					error(body, ERROR_USER_EXISTS, "user name " + name + " is taken");
				} else {
					mPasswords.put(name, in.getStringValue(PASSWORD_TAG));
					mUserInfo.put(name, readInfo(in));
				}
			} else if (CHANGE_USER_INFO == func) {
				String user = mSessions.get(sessionId(request));
				if (null == user) {
					error(body, ERROR_NOT_LOGGED_IN, "not logged in");
				} else {
					mUserInfo.get(user).putAll(readInfo(in));
					HsCommSequenceItem info = body.newSequenceField(USER_INFO_TAG);
					for (Map.Entry<String, String> entry : mUserInfo.get(user).entrySet()) {
						HsCommRecord record = info.newRecord();
						record.setFieldValue(INFO_KEY_TAG, entry.getKey());
						record.setFieldValue(INFO_VALUE_TAG, entry.getValue());
					}
				}
			}
		}
		write(out, HsSdkMessage.SDK_MSG, func, answer.serialize());
	}

	/**
	 * A user name and password must match a registered user. An auth type and code stand for a
	 * sign-in service and are taken when both are non-empty, as the user "type:code".
	 */
	private void login(HsCommRecord in, HsCommMessage answer) {
		String name = in.getStringValue(USER_NAME_TAG);
		String type = in.getStringValue(AUTH_TYPE_TAG);
		String code = in.getStringValue(AUTH_CODE_TAG);
		String user = null;
		if (null != name) {
			String password = mPasswords.get(name);
			user = null != password && password.equals(in.getStringValue(PASSWORD_TAG)) ? name : null;
		} else if (!Utils.isEmpty(type) && !Utils.isEmpty(code)) {
			user = type + ":" + code;
			if (!mUserInfo.containsKey(user)) {
				mUserInfo.put(user, new HashMap<String, String>());
			}
		}
		if (null == user) {
			error(answer.getBodyRecord(), ERROR_LOGIN, "wrong user name, password or auth code");
			return;
		}
		String sessionId = UUID.randomUUID().toString();
		mSessions.put(sessionId, user);
		answer.getHeaderRecord().setFieldValue(SESSION_ID_TAG, sessionId.getBytes());
		answer.getBodyRecord().setFieldValue(USER_NAME_TAG, user);
	}

	private static String sessionId(HsCommMessage request) {
		byte[] id = request.getHeaderRecord().getRawdataValue(SESSION_ID_TAG);
		return null == id ? null : new String(id);
	}

	private static Map<String, String> readInfo(HsCommRecord in) {
		Map<String, String> info = new HashMap<String, String>();
		if (in.isFieldExist(USER_INFO_TAG)) {
			HsCommSequenceItem sequence = (HsCommSequenceItem) in.getItemByFieldId(USER_INFO_TAG);
			for (int i = 0; i < sequence.getRecordCount(); i++) {
				HsCommRecord record = sequence.getRecord(i);
				info.put(record.getStringValue(INFO_KEY_TAG), record.getStringValue(INFO_VALUE_TAG));
			}
		}
		return info;
	}

	private static void error(HsCommRecord body, int errorNo, String errorInfo) {
		body.setUint32Value(HsCommMessage.ERROR_NO_TAG, errorNo);
		body.setFieldValue(HsCommMessage.ERROR_INFO_TAG, errorInfo);
	}

	/** Starts the server at the port given, on 127.0.0.1. */
	public static void main(String[] args) throws IOException {
		H5StubServer server = new H5StubServer(Integer.parseInt(args[0])).start();
		System.out.println("stand-in server listening on 127.0.0.1:" + server.getPort());
	}
}
