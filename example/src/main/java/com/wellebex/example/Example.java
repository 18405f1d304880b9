/*
 * Runs one client session against a server through a fixed script: initiate, register, log in,
 * update user info, send a business request through a callback, send another synchronously, then
 * destroy. Every callback only appends one line to the shared queue sResults, and main takes each
 * line with print() before the next step. This keeps the steps in order even though the SDK
 * answers through callbacks. A failed or missing initiate answer ends the run before any user call
 * is made. The push callback is installed before the first request so a push that follows it is
 * not missed.
 */
package com.wellebex.example;

import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsCommRecord;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.interfaces.IH5Session;
import com.wellebex.message.interfaces.IH5SessionSettings;
import com.wellebex.message.net.HsH5Session;
import com.wellebex.message.net.HsSessionManager;
import com.wellebex.message.net.HsSyncMessage;
import com.wellebex.message.net.NetworkAddr;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Uses the SDK as an application would: a session to the server, a user registered, logged in and
 * given new info, and a business request sent both ways, with the answers and the push printed.
 * Arguments: host port user password.
 */
public class Example {
	/**
	 * Filled by the SDK callbacks, drained by main through print(); one print() call takes exactly
	 * one callback line, so the count of print() calls must match the answers expected.
	 */
	private static final BlockingQueue<String> sResults = new LinkedBlockingQueue<String>();

	public static void main(String[] args) throws Exception {
		IH5Session session = HsSessionManager.createSession("example");
		IH5SessionSettings settings = session.getSessionSettings();
		settings.setNetworkAddr(new NetworkAddr(args[0] + ":" + args[1]));
		settings.setTemplatePath(System.getProperty("java.io.tmpdir") + File.separator);

		session.initiate((event, error, s) -> sResults.add("session: " + event + " " + error));
		// The callback line reads "session: EVENT ERROR", so only event INITIATED with error
		// SUCCESS passes; a 30 s silence makes print() return "null", which also fails the check
		// and exits with status 1.
		if (!print().endsWith("INITIATED SUCCESS")) {
			session.destroy();
			System.exit(1);
		}
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("city", "Hangzhou");
		// The result is taken by the print() below; the info map is cleared and refilled for
		// updateUserInfo only after that answer has been printed.
		session.registerUser(args[2], args[3], info, (errors, answer) -> sResults.add("register: " + describe(errors, answer)));
		print();
		session.loginByUser(args[2], args[3], (errors, answer) -> sResults.add("login: " + describe(errors, answer)));
		print();
		session.printSessionId();
		info.clear();
		info.put("nickname", args[2]);
		session.updateUserInfo(info, (errors, answer) -> sResults.add("user info: " + describe(errors, answer)));
		print();

		// Set before sending so that a push caused by the request lands in the same queue as the
		// answers.
		session.setPushCallback((errors, msg, s) -> sResults.add("push: " + describe(errors, msg)));
		session.sendMessage(request(session, "first"), (errors, answer) -> sResults.add("answer: " + describe(errors, answer)));
		// Two lines are awaited, the answer and one more such as a push, in whichever order they
		// reach the queue; a missing one prints the 30 s notice instead.
		print();
		print();
		// Needs the concrete HsH5Session; the result comes back as an HsSyncMessage whose errors
		// and message are printed directly, not through the queue.
		HsSyncMessage sync = ((HsH5Session) session).sendMessagesync(request(session, "second"), null, 10, 1);
		System.out.println("sync answer: " + describe(sync.getErrors(), sync.getMessage()));
		// Takes one more queued line, such as a push after the second request.
		print();
		session.destroy();
	}

	private static String print() throws InterruptedException {
		// poll waits up to 30 s and gives null when nothing arrived.
		String result = sResults.poll(30, TimeUnit.SECONDS);
		System.out.println(null == result ? "no answer in 30 s" : result);
		// String.valueOf turns null into "null", so the endsWith check in main fails instead of
		// throwing.
		return String.valueOf(result);
	}

	/** A request of business 1, function 2001 of the server's template. */
	private static HsCommMessage request(IH5Session session, String name) {
		// Business 1, function 2001, package type 0, the same record the tests read as the request
		// template.
		HsCommMessage msg = session.createMessage(1, 2001, 0);
		HsCommRecord body = msg.getBodyRecord();
		body.setFieldValue(10, 1);
		body.setFieldValue(12, 1050);
		body.setUint32Value(14, 3);
		body.setFieldValue(16, 123456789012L);
		body.setFieldValue(18, name);
		body.setFieldValue(19, name.getBytes());
		// Three tick records in field 30; field 33 gets 100, 200 and 300.
		HsCommSequenceItem ticks = body.newSequenceField(30);
		for (int i = 0; i < 3; i++) {
			HsCommRecord tick = ticks.newRecord();
			tick.setFieldValue(31, "tick" + i);
			// the price is a delta field: the change from the record before
			tick.setFieldValue(32, 0 == i ? 1050 : 5);
			tick.setFieldValue(33, 100L * (i + 1));
		}
		return msg;
	}

	private static String describe(IH5Session.MessageErrors errors, HsCommMessage msg) {
		StringBuilder text = new StringBuilder(errors.toString());
		// On a failure the error number and info are read from msg, which on a timeout is the
		// request itself.
		if (IH5Session.MessageErrors.MSG_SUCCESS != errors) {
			return text.append(" ").append(msg.getErrorNo()).append(" ").append(msg.getErrorInfo()).toString();
		}
		HsCommRecord body = msg.getBodyRecord();
		// Business 1 answers carry the request layout: 18 name, 12 price, 11 level and the tick
		// sequence 30.
		if (1 == msg.getBizId()) {
			text.append(" name=").append(body.getStringValue(18)).append(" price=").append(body.getIntValue(12))
					.append(" level=").append(body.getIntValue(11)).append(" ticks=");
			HsCommSequenceItem ticks = (HsCommSequenceItem) body.getItemByFieldId(30);
			for (int i = 0; i < ticks.getRecordCount(); i++) {
				HsCommRecord tick = ticks.getRecord(i);
				// Each tick prints as name@price x volume, fields 31, 32 and 33.
				text.append(tick.getStringValue(31)).append('@').append(tick.getIntValue(32)).append('x')
						.append(tick.getInt64Value(33)).append(' ');
			}
		} else if (body.isFieldExist(60)) {
			HsCommSequenceItem info = (HsCommSequenceItem) body.getItemByFieldId(60);
			for (int i = 0; i < info.getRecordCount(); i++) {
				text.append(" ").append(info.getRecord(i).getStringValue(61)).append('=')
						.append(info.getRecord(i).getStringValue(62));
			}
		} else if (body.isFieldExist(50)) {
			text.append(" user ").append(body.getStringValue(50));
		}
		return text.toString();
	}
}
