/*
 * Exercises the connector over real loopback sockets. A test picks a free port and initializes the
 * connector, or hands it a socket that is already accepted, then writes a raw HTTP request as a
 * client. It reads the parsed request back with getNextEntry, sets reply attributes on that entry,
 * sends it with putEntry, and finally reads what the client received. The order of these calls
 * matters: reply ends the connector before reading, so it must come after putEntry.
 */
package com.ibm.di.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.di.entry.Entry;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.After;
import org.junit.Test;

public class OldHTTPServerTest
{
	private OldHTTPServer server = new OldHTTPServer();

	private int port;

	private void listen() throws Exception
	{
		// Port 0 lets the system choose a free port; the probe socket is closed so that the
		// connector can bind the same number.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		server.setParam("httpPort", "" + port);
		// With no socket given, the connector opens its own listener on httpPort, because the
		// later client connection to that port succeeds.
		server.initialize(null);
	}

	private Socket send(String request) throws Exception
	{
		Socket client = new Socket("localhost", port);
		client.getOutputStream().write(request.getBytes());
		return client;
	}

	private Socket post(String type, String body) throws Exception
	{
		// Content-Length counts the bytes of the body in the platform's default charset, not its
		// characters.
		return send("POST /form HTTP/1.1\r\nContent-Type: " + type + "\r\nContent-Length: " + body.getBytes().length + "\r\n\r\n" + body);
	}

	/** Closes the connector's sockets and reads all that the client was sent. */
	private String reply(Socket client) throws Exception
	{
		server.terminate();
		// The delimiter \A matches only at the start of input, so next() returns everything up to
		// end of stream, which arrives only once the connector's side is closed.
		return new Scanner(client.getInputStream()).useDelimiter("\\A").next();
	}

	@After
	public void terminate() throws Exception
	{
		// This runs even after reply has already terminated the connector, so a second terminate
		// must not throw.
		server.terminate();
	}

	@Test
	public void getGivesMethodBaseParametersAndHeaders() throws Exception
	{
		listen();
		// The connector must keep both values of the repeated a in order and decode + as a space;
		// the header is read back as a property.
		send("GET /path?a=1&a=2&b=x+y HTTP/1.1\r\nX-Test: yes\r\n\r\n");
		Entry entry = server.getNextEntry();
		assertEquals("GET", entry.getString("method"));
		assertEquals("/path", entry.getString("base"));
		assertEquals(Arrays.asList("1", "2"), entry.getValues("a"));
		assertEquals("x y", entry.getString("b"));
		assertEquals("yes", entry.getProperty("x-test"));
	}

	/**
	 * The timeout stops the test if no reply ever closes the connection, which would leave reply
	 * blocked.
	 */
	@Test(timeout = 10000)
	public void formPostGivesFieldsAndOneStatusLine() throws Exception
	{
		listen();
		Socket client = post("application/x-www-form-urlencoded", "cn=Zo\u00eb+Lee&mail=a%40b");
		Entry entry = server.getNextEntry();
		assertEquals("POST", entry.getString("method"));
		assertEquals("Zo\u00eb Lee", entry.getString("cn"));
		assertEquals("a@b", entry.getString("mail"));
		assertEquals("cn=Zo\u00eb Lee&mail=a@b", entry.getString("postData"));
		entry.setAttribute("httpStatus", "201 Created");
		entry.setAttribute("contentData", "don\u00e9");
		server.putEntry(entry);
		// Content-Length is 5 for the four characters of the body because é takes two bytes in
		// UTF-8; text/plain is used when contentType is not set.
		assertEquals("HTTP/1.1 201 Created\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\ndon\u00e9", reply(client));
	}

	@Test
	public void parserReadsPostBodyOnly() throws Exception
	{
		// The parser is set before listen because initialize runs there. A POST body goes through
		// the parser and yields no method attribute, while a GET is still parsed as a request.
		server.setParam("parser", "properties");
		listen();
		post("text/plain", "cn=Ann");
		Entry entry = server.getNextEntry();
		assertEquals("Ann", entry.getString("cn"));
		assertNull(entry.getString("method"));
		send("GET /x HTTP/1.1\r\n\r\n");
		entry = server.getNextEntry();
		assertEquals("GET", entry.getString("method"));
		assertNull(entry.getString("postData"));
	}

	@Test
	public void putEntryWritesStatusHeadersAndBody() throws Exception
	{
		listen();
		Socket client = send("GET / HTTP/1.1\r\n\r\n");
		Entry entry = server.getNextEntry();
		entry.setAttribute("httpStatus", "404 Not Found");
		entry.setAttribute("http.X-Name", "v");
		entry.setAttribute("contentType", "text/html");
		entry.setAttribute("contentData", "<p>no</p>");
		server.putEntry(entry);
		// An http.X-Name attribute becomes header X-Name, and it is written before Content-Type;
		// the 9 is the byte length of the body.
		assertEquals("HTTP/1.1 404 Not Found\r\nX-Name: v\r\nContent-Type: text/html\r\nContent-Length: 9\r\n\r\n<p>no</p>", reply(client));
	}

	@Test
	public void handedSocketIsServedAndRedirected() throws Exception
	{
		ServerSocket listener = new ServerSocket(0);
		port = listener.getLocalPort();
		// The client connects first so that accept returns at once; the connector then serves only
		// that socket.
		Socket client = send("GET /old HTTP/1.1\r\n\r\n");
		server.initialize(listener.accept());
		listener.close();
		Entry entry = server.getNextEntry();
		assertEquals("/old", entry.getString("base"));
		entry.setAttribute("httpRedirect", "/new");
		server.putEntry(entry);
		// A redirect gives 302 with a Location header and an empty body.
		assertEquals("HTTP/1.1 302 Found\r\nLocation: /new\r\nContent-Length: 0\r\n\r\n", reply(client));
	}

	@Test
	public void terminateFreesThePort() throws Exception
	{
		listen();
		server.terminate();
		// Binding the port again fails with an exception unless terminate released it.
		new ServerSocket(port).close();
	}
}
