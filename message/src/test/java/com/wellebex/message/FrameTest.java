/*
 * Checks the frame layer: an HsSdkMessage wraps an HsCommMessage of business 3 behind a 15-byte
 * HsProtoHeader, and the test reads it back and corrupts the header. The second test runs
 * TcpConnection against a loopback ServerSocket. The handler feeds a queue with the connected
 * event, each received message and the close. The server side reads one frame, answers with
 * another and closes, so the queue must show connected, the answer, then closed, in that order.
 */
package com.wellebex.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellebex.message.net.NetworkAddr;
import com.wellebex.message.net.NetworkConnection;
import com.wellebex.message.net.TcpConnection;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Frames of HsSdkMessage and HsProtoHeader, and TcpConnection to a loopback server. */
public class FrameTest {
	private final TestFoctory factory = new TestFoctory();

	/**
	 * Builds a frame for funcId with field 50 set to name; the header's message id is the function
	 * id, with the SDK_MSG flag.
	 */
	private HsSdkMessage frame(int funcId, String name) {
		HsCommMessage msg = factory.createMessage(3, funcId, 0);
		msg.getBodyRecord().setFieldValue(50, name);
		HsSdkMessage sdkMsg = new HsSdkMessage(factory);
		HsProtoHeader header = new HsProtoHeader();
		header.setProtoFlag(HsSdkMessage.SDK_MSG);
		header.setMessageId(funcId);
		sdkMsg.setHeader(header);
		sdkMsg.setMessage(msg);
		return sdkMsg;
	}

	@Test
	public void framesAndReadsBack() throws Exception {
		HsSdkMessage sent = frame(1001, "alice");
		byte[] bytes = sent.serialize();
		HsProtoHeader header = new HsProtoHeader(Arrays.copyOf(bytes, 15));
		assertEquals(HsSdkMessage.SDK_MSG, header.getProtoFlag());
		// The header's body length counts everything after the 15 header bytes.
		assertEquals(bytes.length - 15, header.getBodyLength());

		HsSdkMessage read = new HsSdkMessage(factory);
		read.setHeader(header);
		// The body bytes alone are parsed with the factory's templates.
		read.setMessage(Arrays.copyOfRange(bytes, 15, bytes.length));
		assertTrue(read.isMessage());
		assertArrayEquals(sent.getMessage(), read.getMessage());
		assertEquals(sent.getSequenceNo(), read.getSequenceNo());
		assertEquals("alice", read.getCommMessage().getBodyRecord().getStringValue(50));
		// frame() sets no user key, yet the parsed header holds the sequence number followed by
		// "#".
		assertEquals(sent.getSequenceNo() + "#", read.getCommMessage().getHeaderRecord().getUserKey());

		// Flipping the check byte breaks its match with the XOR of bytes 0 to 2.
		bytes[3] ^= 1;
		try {
			new HsProtoHeader(Arrays.copyOf(bytes, 15));
			fail("wrong check byte accepted");
		} catch (HsMessageException expected) {
		}
		try {
			// A 14-byte array fails the size check before any byte is looked at.
			new HsProtoHeader(new byte[14]);
			fail("short header accepted");
		} catch (HsMessageException expected) {
		}
	}

	@Test
	public void tcpConnectionSendsReceivesAndReportsClose() throws Exception {
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		// Port 0 takes a free port; backlog 1 lets the client connect before accept() is called.
		try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			TcpConnection conn = new TcpConnection(factory);
			conn.setHandler(new NetworkConnection.IConnectResponse() {
				public void handleMessage(HsSdkMessage response) { events.add(response); }
				public void handleTimeout(HsSdkMessage originalRequest) { }
				public void handleConnectClosed() { events.add("closed"); }
				public void handleConnected() { events.add("connected"); }
			});
			NetworkAddr addr = new NetworkAddr("127.0.0.1:" + server.getLocalPort());
			conn.setAddress(new InetSocketAddress(addr.getServerIP(), addr.getServerPort()));
			assertTrue(conn.connect());
			assertEquals("connected", events.poll(10, TimeUnit.SECONDS));

			HsSdkMessage request = frame(1001, "bob");
			// Sent before accept(); the accepted socket still reads the bytes waiting for it.
			conn.send(request.serialize());
			try (Socket peer = server.accept()) {
				DataInputStream in = new DataInputStream(peer.getInputStream());
				byte[] head = new byte[15];
				in.readFully(head);
				// The body length comes from the header just read, as any reader of this framing
				// must do.
				byte[] body = new byte[new HsProtoHeader(head).getBodyLength()];
				in.readFully(body);
				assertArrayEquals(request.getMessage(), body);
				// The answer is written, then closing the peer at the end of the try makes the
				// connection report the message and then the close.
				peer.getOutputStream().write(frame(1001, "answer").serialize());
			}
			HsSdkMessage answer = (HsSdkMessage) events.poll(10, TimeUnit.SECONDS);
			assertEquals(1001, answer.getCommMessage().getFuncId());
			assertEquals("answer", answer.getCommMessage().getBodyRecord().getStringValue(50));
			assertEquals("closed", events.poll(10, TimeUnit.SECONDS));
			// The connection counts as closed once the close was reported.
			assertTrue(!conn.isConnected());
		}
	}
}
