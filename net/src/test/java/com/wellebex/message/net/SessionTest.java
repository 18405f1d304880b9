/*
 * Runs sessions from HsSessionManager against one H5StubServer that is started per class on a free
 * loopback port and stopped after all tests. Before each test a new session with a unique id is
 * pointed at that port and at a shared temporary template folder, then initiated. The test waits
 * until its callback reports INITIATED SUCCESS, and the session is destroyed after the test.
 * Session callbacks only add results to two blocking queues. The tests poll those queues with a
 * time limit, so a missing callback fails the assertion instead of hanging the run.
 */
package com.wellebex.message.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellebex.message.HsCommMessage;
import com.wellebex.message.HsCommRecord;
import com.wellebex.message.HsSdkMessage;
import com.wellebex.message.HsSessionException;
import com.wellebex.message.fields.HsCommSequenceItem;
import com.wellebex.message.interfaces.IH5Session;
import com.wellebex.message.interfaces.IH5Session.MessageErrors;
import com.wellebex.message.interfaces.IH5Session.SessionErrors;
import com.wellebex.message.interfaces.IH5Session.SessionEvents;
import com.wellebex.message.interfaces.IH5Session.SessionStatus;
import com.wellebex.message.interfaces.IUserOperationCallback;
import com.wellebex.stubs.H5StubServer;

import java.io.File;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sessions of HsSessionManager against the stand-in server on a free loopback port. */
public class SessionTest {
	private static H5StubServer server;
	private static String templatePath;
	/**
	 * Counter behind the session ids test1, test2, and so on. createSession hands back the
	 * existing session for an id it already knows, so every new session needs a fresh id.
	 */
	private static int sessions;

	/**
	 * Gets "EVENT ERROR" strings from session callbacks, push arrays from pushReachesPushCallback,
	 * and bare MessageErrors from the login callback.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	/**
	 * Each entry is {MessageErrors, HsCommMessage}, as handed to a request or user-operation
	 * callback.
	 */
	private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<Object[]>();
	private HsH5Session session;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, and getPort reads the chosen port back for the
		// sessions.
		server = new H5StubServer(0).start();
		templatePath = Files.createTempDirectory("h5sdk").toString() + File.separator;
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.close();
	}

	private HsH5Session newSession(int port) throws HsSessionException {
		// The cast gives the tests access to package fields such as mConnection, mQueue and
		// mServerSessionId.
		HsH5Session created = (HsH5Session) HsSessionManager.createSession("test" + ++sessions);
		created.getSessionSettings().setNetworkAddr(new NetworkAddr("127.0.0.1:" + port));
		created.getSessionSettings().setTemplatePath(templatePath);
		return created;
	}

	@Before
	public void initiate() throws Exception {
		session = newSession(server.getPort());
		// Joining event and error into one string lets a single equality check cover both.
		session.initiate((event, error, s) -> events.add(event + " " + error));
		assertEquals("INITIATED SUCCESS", events.poll(10, TimeUnit.SECONDS));
		assertEquals(SessionStatus.INITIATED, session.getStatus());
	}

	@After
	public void destroy() {
		session.destroy();
	}

	private Object[] answer() throws InterruptedException {
		Object[] answer = answers.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", answer);
		return answer;
	}

	private IUserOperationCallback userCallback() {
		return (errors, msg) -> answers.add(new Object[] {errors, msg});
	}

	/**
	 * Builds a business 1, function 2001 request with field values of several types. The stub
	 * copies the body of any request outside business 3 into its answer, so field 18 tells which
	 * request an answer belongs to.
	 */
	private HsCommMessage request(String name) {
		HsCommMessage msg = session.createMessage(1, 2001, 0);
		HsCommRecord body = msg.getBodyRecord();
		body.setFieldValue(10, 1);
		body.setFieldValue(12, 99);
		body.setUint32Value(14, 2);
		body.setFieldValue(16, -5L);
		body.setFieldValue(18, name);
		body.setFieldValue(19, name.getBytes());
		return msg;
	}

	private void assertAnswer(String name, MessageErrors errors) throws InterruptedException {
		Object[] answer = answer();
		assertEquals(errors, answer[0]);
		assertEquals(name, ((HsCommMessage) answer[1]).getBodyRecord().getStringValue(18));
	}

	@Test
	public void sessionsByIdAndConnectFailure() throws Exception {
		// A known id returns the same session object, and an empty id throws HsSessionException.
		assertSame(session, HsSessionManager.createSession(session.getSessionId()));
		try {
			HsSessionManager.createSession("");
			fail("empty id accepted");
		} catch (HsSessionException expected) {
		}
		int port;
		// The socket is closed right after its port is read, so nothing listens there and the
		// connect must fail.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		HsH5Session unreachable = newSession(port);
		try {
			unreachable.initiate((event, error, s) -> events.add(event + " " + error));
			// initiate reports a failed connect through the callback and sets the status back to
			// NEW.
			assertEquals(SessionEvents.CONNECTED_FAIL + " " + SessionErrors.CONNECT_FAILED, events.poll(10, TimeUnit.SECONDS));
			assertEquals(SessionStatus.NEW, unreachable.getStatus());
		} finally {
			unreachable.destroy();
		}
	}

	@Test
	public void sendMessageOverloadsErrorAndTimeout() throws Exception {
		session.sendMessage(request("one"), (errors, msg) -> answers.add(new Object[] {errors, msg}));
		assertAnswer("one", MessageErrors.MSG_SUCCESS);
		session.sendMessage(request("two"), (errors, msg) -> answers.add(new Object[] {errors, msg}), "user data");
		assertAnswer("two", MessageErrors.MSG_SUCCESS);
		// The timeout case below passes 1 in the first of these two numbers and waits at least
		// 1000 ms, which suggests the first number is the timeout in seconds.
		session.sendMessage(request("three"), (errors, msg) -> answers.add(new Object[] {errors, msg}), null, 10, 1);
		assertAnswer("three", MessageErrors.MSG_SUCCESS);

		// Business 3 change-user-info before any login: the stub answers with error 103. The
		// session delivers that answer with MSG_PARSE_FAIL and keeps the error number and text.
		session.sendMessage(session.createMessage(3, HsH5SessionBase.H5SDK_MSG_CHANGE_USER_INFO, 0),
				(errors, msg) -> answers.add(new Object[] {errors, msg}));
		Object[] error = answer();
		assertEquals(MessageErrors.MSG_PARSE_FAIL, error[0]);
		assertEquals(103, ((HsCommMessage) error[1]).getErrorNo());
		assertEquals("not logged in", ((HsCommMessage) error[1]).getErrorInfo());

		// the server has no answer for a function that its template lacks
		long sent = System.currentTimeMillis();
		// The callback gets the unanswered request itself, so its function id is still 9999.
		session.sendMessage(session.createMessage(1, 9999, 0), (errors, msg) -> answers.add(new Object[] {errors, msg}), null, 1, 1);
		Object[] timeout = answer();
		assertEquals(MessageErrors.MSG_TIMEOUT, timeout[0]);
		assertEquals(9999, ((HsCommMessage) timeout[1]).getFuncId());
		assertTrue(System.currentTimeMillis() - sent >= 1000);
	}

	/** An answer that comes while its request is still being sent finds the request queued. */
	@Test
	public void answerDuringSendFindsItsRequest() throws Exception {
		// The test needs the dispatcher thread id and the queue's identity hash to see, through
		// the thread MX bean, when the dispatcher waits on that queue's monitor.
		final long dispatcher = session.mDispatchHandler.mThread.getId();
		final int queue = System.identityHashCode(session.mQueue);
		TcpConnection slow = new TcpConnection(session) {
			@Override
			public void send(byte[] message) {
				// The stub answers as soon as it reads the frame, so the answer can arrive while
				// this send has not yet returned.
				super.send(message);
				// the sender stays here until the dispatcher waits for the queue, or 3 s have passed
				long end = System.currentTimeMillis() + 3000;
				LockInfo lock;
				do {
					LockSupport.parkNanos(1000000);
					lock = ManagementFactory.getThreadMXBean().getThreadInfo(dispatcher).getLockInfo();
				} while ((null == lock || lock.getIdentityHashCode() != queue) && System.currentTimeMillis() < end);
			}
		};
		slow.setAddress(new InetSocketAddress("127.0.0.1", server.getPort()));
		slow.setHandler(session.mRecvCallback);
		assertTrue(slow.connect());
		// The old connection's handler is cleared first, so whatever it reports while shutting
		// down does not reach the session.
		session.mConnection.setHandler(null);
		session.mConnection.shutdown();
		session.mConnection = slow;
		// The answer can only match if sendMessage queued the request before calling send, because
		// the slow send holds the sending thread until the dispatcher is waiting on the queue.
		session.sendMessage(request("quick"), (errors, msg) -> answers.add(new Object[] {errors, msg}), null, 10, 1);
		assertAnswer("quick", MessageErrors.MSG_SUCCESS);
	}

	/** A request that timed out, or was removed by its package type, matches no late answer. */
	@Test
	public void queueForgetsTimedOutAndRemovedRequests() {
		// This queue is separate from the session's own queue, so the running dispatcher does not
		// touch these messages.
		HsSdkMessageQueue queue = new HsSdkMessageQueue(session);
		HsSdkMessage[] sent = {new HsSdkMessage(session), new HsSdkMessage(session)};
		sent[0].setMessage(request("late"));
		queue.addSdkMessage(sent[0]);
		// The message was added with no timeout set on it, and one check is expected to drop it
		// already.
		queue.checkMessageTimeout();
		assertNull(queue.removeMessage(sent[0]));
		sent[1].setMessage(request("removed"));
		queue.addSdkMessage(sent[1]);
		// Type 0 is the package type that request() passes to createMessage.
		queue.removeMessageByType(0);
		assertNull(queue.removeMessage(sent[1]));
	}

	@Test
	public void dispatcherRestartEndsTheOldThread() throws Exception {
		Thread old = session.mDispatchHandler.mThread;
		// The old thread must be dead as soon as restart returns, and the new dispatcher must
		// still deliver answers.
		session.mDispatchHandler.restart();
		assertFalse(old.isAlive());
		session.sendMessage(request("restarted"), (errors, msg) -> answers.add(new Object[] {errors, msg}));
		assertAnswer("restarted", MessageErrors.MSG_SUCCESS);
	}

	@Test
	public void sendMessagesyncAnswersOrTimesOut() {
		// sendMessagesync blocks until the answer arrives or the timeout ends, and returns both
		// the error and the message in one result.
		HsSyncMessage result = session.sendMessagesync(request("sync"), null, 10, 1);
		assertEquals(MessageErrors.MSG_SUCCESS, result.getErrors());
		assertEquals("sync", result.getMessage().getBodyRecord().getStringValue(18));

		HsCommMessage unanswered = session.createMessage(1, 9999, 0);
		result = session.sendMessagesync(unanswered, null, 1, 1);
		assertEquals(MessageErrors.MSG_TIMEOUT, result.getErrors());
		// On timeout the result holds the very request that was sent, not a copy.
		assertSame(unanswered, result.getMessage());
	}

	@Test
	public void pushReachesPushCallback() throws Exception {
		// For each request outside business 3 the stub sends its answer and then a package of type
		// 4 with the same body. That second package reaches this three-argument callback together
		// with the session.
		session.setPushCallback((errors, msg, s) -> events.add(new Object[] {errors, msg, s}));
		// With no answer callback the answer is dropped, so only the push lands in events.
		session.sendMessage(request("pushed"), null);
		Object[] push = (Object[]) events.poll(10, TimeUnit.SECONDS);
		assertEquals(MessageErrors.MSG_SUCCESS, push[0]);
		assertEquals(4, ((HsCommMessage) push[1]).getPackageType());
		assertEquals("pushed", ((HsCommMessage) push[1]).getBodyRecord().getStringValue(18));
		assertSame(session, push[2]);
	}

	@Test
	public void registerLoginAndUserInfo() throws Exception {
		HashMap<String, String> info = new HashMap<String, String>();
		info.put("city", "Hangzhou");
		session.registerUser("ann", "pw", info, userCallback());
		// Registration stores the password and the "city" info. A second registration under the
		// same name gets error 102.
		assertEquals(MessageErrors.MSG_SUCCESS, answer()[0]);
		session.registerUser("ann", "other", null, userCallback());
		assertEquals(102, ((HsCommMessage) answer()[1]).getErrorNo());

		info.clear();
		info.put("nick", "a");
		session.updateUserInfo(info, userCallback());
		// No login has happened yet, so the stub has no user for this session and refuses the
		// update.
		assertEquals(MessageErrors.MSG_PARSE_FAIL, answer()[0]);

		// This two-argument callback becomes the session's login callback, so every login result
		// is added to events.
		session.setPushCallback((errors, msg) -> events.add(errors));
		session.loginByUser("ann", "wrong", userCallback());
		Object[] failed = answer();
		assertEquals(MessageErrors.MSG_PARSE_FAIL, failed[0]);
		assertEquals("wrong user name, password or auth code", ((HsCommMessage) failed[1]).getErrorInfo());
		// userResponse saves the server session id only after a successful login, so a failed
		// login leaves it null.
		assertNull(session.mServerSessionId);
		assertEquals(MessageErrors.MSG_PARSE_FAIL, events.poll(10, TimeUnit.SECONDS));

		session.loginByUser("ann", "pw", userCallback());
		assertEquals(MessageErrors.MSG_SUCCESS, answer()[0]);
		assertEquals(MessageErrors.MSG_SUCCESS, events.poll(10, TimeUnit.SECONDS));
		// sendMessage puts this id into later requests, and the stub uses it to find the user for
		// updateUserInfo.
		assertNotNull(session.mServerSessionId);

		session.updateUserInfo(info, userCallback());
		Object[] updated = answer();
		assertEquals(MessageErrors.MSG_SUCCESS, updated[0]);
		HsCommSequenceItem all = (HsCommSequenceItem) ((HsCommMessage) updated[1]).getBodyRecord().getItemByFieldId(60);
		HashMap<String, String> merged = new HashMap<String, String>();
		for (int i = 0; i < all.getRecordCount(); i++) {
			merged.put(all.getRecord(i).getStringValue(61), all.getRecord(i).getStringValue(62));
		}
		// The answer holds the user's full info after the change: "city" from registration plus
		// the new "nick". The TreeMap sorts the keys so the string comparison does not depend on
		// hash order.
		assertEquals("{city=Hangzhou, nick=a}", new java.util.TreeMap<String, String>(merged).toString());

		session.loginByAuthId("wechat", "code1", userCallback());
		Object[] auth = answer();
		assertEquals(MessageErrors.MSG_SUCCESS, auth[0]);
		// The stub takes "type:code" as the user and returns it in field 50.
		assertEquals("wechat:code1", ((HsCommMessage) auth[1]).getBodyRecord().getStringValue(50));
		session.loginByAuthId("wechat", "", userCallback());
		// The stub needs both an auth type and an auth code that are not empty, so an empty code
		// fails.
		assertEquals(MessageErrors.MSG_PARSE_FAIL, answer()[0]);
	}

	@Test
	public void heartbeatsAreSentAndAnswered() throws Exception {
		((SessionSettings) session.getSessionSettings()).setHeartbeatTime(1000);
		// -1 accepts the first heartbeat whatever its time. The second wait needs a heartbeat
		// later than the first one.
		long first = waitForHeartbeatAfter(-1);
		waitForHeartbeatAfter(first);
	}

	private long waitForHeartbeatAfter(long time) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		// Polls every 50 ms for up to 10 s until the heartbeat time grows past the given value.
		while (session.mLastHeartbeatSendedTime <= time) {
			assertTrue("no heartbeat answered", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return session.mLastHeartbeatSendedTime;
	}

	@Test
	public void pauseResumeAndDestroy() throws Exception {
		assertEquals(SessionErrors.SUCCESS, session.pause());
		// Two quiet seconds show that pause drops the connection without reconnecting on its own.
		assertNull("reconnected after pause", events.poll(2, TimeUnit.SECONDS));
		assertEquals(SessionStatus.NEW, session.getStatus());
		assertNull(session.mConnection);

		session.resume();
		// resume connects again and syncs the template, which is reported through the callback
		// given to initiate.
		assertEquals("INITIATED SUCCESS", events.poll(10, TimeUnit.SECONDS));
		assertEquals(SessionStatus.INITIATED, session.getStatus());

		session.destroy();
		assertEquals(SessionStatus.DESTROY, session.getStatus());
		assertNull("reconnected after destroy", events.poll(2, TimeUnit.SECONDS));
		// After destroy the manager no longer knows the id, so the same id yields a new session,
		// and that session is destroyed in turn.
		IH5Session again = HsSessionManager.createSession(session.getSessionId());
		assertNotSame(session, again);
		again.destroy();
	}

	@Test
	public void reconnectsWhenServerDrops() throws Exception {
		// When the stub closes the socket the session reconnects and syncs again by itself. It
		// reports this as a second INITIATED SUCCESS through the callback from initiate.
		server.closeConnections();
		assertEquals("INITIATED SUCCESS", events.poll(10, TimeUnit.SECONDS));
		assertEquals(SessionStatus.INITIATED, session.getStatus());
		session.sendMessage(request("after"), (errors, msg) -> answers.add(new Object[] {errors, msg}));
		assertAnswer("after", MessageErrors.MSG_SUCCESS);
	}
}
