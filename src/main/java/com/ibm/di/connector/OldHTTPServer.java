/*
 * Runs a minimal HTTP exchange as a connector with Iterator and AddOnly modes. initialize either
 * adopts a Socket passed in or opens a listening ServerSocket on the configured port. Each
 * getNextEntry call accepts a connection when listening and reads the request line and headers
 * into an Entry: headers become properties, the URL and query or form parameters become
 * attributes, and the body becomes postData. It can also hand postData to a configured parser.
 * putEntry then writes the response on that same connection through the shared in/out fields, so
 * it must follow getNextEntry; terminate closes both sockets.
 */
package com.ibm.di.connector;

import com.ibm.di.entry.Entry;
import com.ibm.di.server.ResourceHash;
import com.ibm.di.util.StringUtils;
import com.ibm.icu.util.StringTokenizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringBufferInputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.internet.InternetHeaders;

public class OldHTTPServer extends Connector
{
	private static final String COPYRIGHT = "Licensed Materials - Property of Example Corp \n" + "(c) Copyright Example Corp. 2003, 2006" + "     All Rights Reserved. \n" + "US Government Users Restricted Rights - Use, duplication or \n" + "disclosure restricted by GSA ADP Schedule Contract with Example Corp.\n";

	private static final String PROPERTIES_FILE = "oldhttpserverconnector";


	/**
	 * Guards initialize so that a second call returns at once instead of opening another server
	 * socket.
	 */
	private boolean isinitialized = false;

	/**
	 * Replaced on every getNextEntry call; parseGetPost and parsePost read headers and body from
	 * it.
	 */
	private BufferedReader in;

	/**
	 * Points at the latest accepted connection, so putEntry answers the most recent request only.
	 */
	private BufferedWriter out;

	/** Parameter - TCP Backlog value */
	public static final String PARAM_TCP_BACKLOG = "backlog";

	/** System property consulted when the backlog parameter is not set */
	public static final String PARAM_SYSTEM_TCP_BACKLOG = "com.ibm.di.tcp.backlog";
	
	public static final String HTTP_OK = "200 OK";

	public static final String HTTP_FILE_NOT_FOUND = "404 File Not Found";

	public static final String HTTP_FORBIDDEN = "403 Forbidden";

	public static final String HTTP_REDIR = "302 Found";

	private ServerSocket serverSocket;

	/**
	 * Set only in listening mode; getNextEntry also uses it in the wait message.
	 */
	private Integer httpPort;

	private Socket socket;

	private final String myName = "ArchiTech HTTP Server Connector";

	private static ResourceHash sResHash = ResourceHash
		.getHash(PROPERTIES_FILE);

	public OldHTTPServer() {
		super();
		setName(myName);
		String modes[] = { "Iterator", "AddOnly" };
		setModes(modes);
	}

	public void selectEntries() throws Exception
	{
	}

	public void terminate() throws Exception
	{
		// Close errors are swallowed so that both fields are reset and super.terminate still runs.
		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			serverSocket = null;

			if (socket != null) {
				socket.close();
			}
			socket = null;
		} catch (Exception e) {
		}
		super.terminate();
	}

	public void initialize(Object connection) throws Exception
	{
		if (isinitialized)
			return;
			
		isinitialized = true;

		// A Socket passed in means a single connection: serverSocket stays null, so getNextEntry
		// never calls accept and reads from this socket instead.
		if ((connection != null) && (connection instanceof Socket)){
			socket = (Socket) connection;
		}else {

			if (getParam("httpPort") == null){
				// Port 80 is used when httpPort is unset; a non-numeric value throws
				// NumberFormatException here.
				httpPort = new Integer(80);
			}else{
				httpPort = new Integer (getParam("httpPort"));
			}
			
			// The backlog comes from the parameter first, then the system property, and a blank
			// value counts as unset. For example, an empty parameter with the property "50" gives
			// a backlog of 50, while 0 or a negative value falls back to the one-argument
			// constructor.
			int backlog = -1;
			String backlogStr = getParam(PARAM_TCP_BACKLOG);
			if (backlogStr == null || backlogStr.trim().length() == 0) {
				backlogStr = System.getProperty(PARAM_SYSTEM_TCP_BACKLOG);
			}
			// At this point, we have a value from either the param or system property.
			if (backlogStr != null && backlogStr.trim().length() > 0) {
				backlog = Integer.parseInt(backlogStr);
			}
			// Else use default

			if (backlog > 0) {
			serverSocket = new ServerSocket(httpPort.intValue(), backlog);
			} else {
				serverSocket = new ServerSocket(httpPort.intValue());
			}
			socket = null;
		}
		return;
	}

	public Entry getNextEntry() throws Exception 
	{
		Entry nextentry = null;
		// The previous connection is closed before blocking in accept, so only one client is
		// served at a time.
		if (serverSocket != null) {
			// close previous socket
			if (socket != null)
				socket.close();
			// establish new socket and input/output reader/writers.
			// only if this is a socket-connecting, multi-execution connector
			logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.CONNWAIT.INFO","" + httpPort));
			socket = serverSocket.accept();
		}

		// With neither a listening socket nor an adopted one, null is returned, which ends
		// iteration.
		if (socket == null)
			return nextentry;

		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		out =
			new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.CONNESTAB.INFO",socket.getInetAddress().toString()));

		String line;
		nextentry = new Entry();
		setProperty("socket", socket);
		// Lines before the request line are skipped; only the first GET or POST line is handled,
		// and a blank line stops the loop.
		while ((line = in.readLine()) != null) {
			if (debugMode()) 
			{
				debug(sResHash.getString("CONNECTOR.OLDHTTPSRV.READLINE.INFO", line));
			}
			if (line.length() < 1)
			{
				break;
			} else if (line.startsWith("GET")) 
			{
				nextentry.setAttribute("method", "GET");
				parseGetPost(line, nextentry);
				break;
			} else if (line.startsWith("POST")) 
			{
				nextentry.setAttribute("method", "POST");
				parsePost(line, in, nextentry);
				break;
			}
		}

		Object ct = nextentry.getProperty("content-type");
		// For a form body such as "a=1&b=x%20y", this adds attributes a="1" and b="x y", then
		// replaces postData with its decoded text.
		if ( ct != null && ((String)ct).toLowerCase().startsWith("application/x-www-form-urlencoded") )
		{
			StringTokenizer toker = 
				new StringTokenizer(nextentry.getString("postData"),"?&");
			addParameters(toker, nextentry);
			nextentry.setAttribute("postData",
				URLDecoder.decode(nextentry.getString("postData"))); 	
        }
        
		if ((getParam("parser") != null) 
			&& (getParam("parser").length() > 0)) {
				
			String pd = nextentry.getString("postData");
			if ( pd != null ) 
			{
				// The parser reads postData and may write to the client through out; its entry
				// replaces the one built here.
				initParser(new StringReader(pd), out);
				nextentry = getParser().readEntry();
				return nextentry;
			} else {
				logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.NOPOST.INFO"));
			}
		}

		return nextentry;
	}

	public void putEntry(Entry entry) throws Exception
	{
		String tmp = entry.getString("httpRedirect");
		// A redirect takes precedence: it sends 302 with an empty body and ignores status, content
		// and header attributes.
		if ( tmp != null ) 
		{
			out.write("HTTP/1.1 " + HTTP_REDIR + "\r\n");
			out.write("Location: " + tmp + "\r\n");
			out.write("Content-Length: 0\r\n\r\n");
			out.flush();
			return;
		}

		tmp = entry.getString("httpStatus");
		if ( tmp != null ) {
			out.write("HTTP/1.1 " + tmp + "\r\n");
		} else {
			out.write("HTTP/1.1 " + HTTP_OK + "\r\n");
		}
		tmp = entry.getString("contentType");
		if ( tmp == null )
			tmp = "text/plain";

		String names[] = entry.getAttributeNames();

		// Attributes prefixed with "http." are sent as response headers
		for(int x=0;x<names.length;x++) {
			// An attribute named "http.X-Foo" is sent as the header "X-Foo"; substring(5) strips
			// the prefix.
			if ( names[x].startsWith("http.") ) {
				out.write(names[x].substring(5));
				out.write(": ");
				out.write(entry.getString(names[x]));
				out.write("\r\n");
			}
		}

		String data = entry.getString("contentData");
        out.write("Content-Type: " + tmp + "\r\n");

		if ( data == null) data = "";	
		// The byte count uses the platform default charset, which is the same one the
		// OutputStreamWriter encodes with, so the length matches what is written.
		out.write("Content-Length: " + data.getBytes().length + "\r\n\r\n");
		out.write(data);
		out.flush();
		return;
	}
		
	private void parsePost(String line, BufferedReader in, Entry entry) throws Exception
	{
		logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.POST.INFO",line));
		StringBuffer workBuf = null;
		int contentLen = 0;

		parseGetPost(line, entry);
		// If no content-length property is present, contentLen is 0 and the body is not read.
		contentLen = entry.getProperty("content-length") == null ? 0 :
			  Integer.parseInt((String) entry.getProperty("content-length"));

		workBuf = new StringBuffer();

		// get post data, minus URL parms
		while ( contentLen > 0) 
		{
			int c = in.read();
			if ( c == -1 )
				break;
			// Counting stops at Content-Length bytes, not at end of stream, so a keep-alive client
			// does not block the read. Under UTF-8, "é" subtracts 2, so a two-byte body holding
			// only "é" ends after one char.
			workBuf.append((char)c);
			// Content-Length counts bytes: a surrogate is half of a four-byte character
			contentLen -= Character.isSurrogate((char)c) ? 2 : String.valueOf((char)c).getBytes().length;
		}

		entry.setAttribute("postData",workBuf);
	}

	private Entry parseGetPost(String line, Entry entry) throws Exception
	{
		// "GET /p?a=1&b=2 HTTP/1.1" yields the tokens GET, /p, a=1, b=2 and HTTP/1.1; the last has
		// no '=' and is ignored by addParameters.
		StringTokenizer toker = new StringTokenizer(line, " ?&");

		toker.nextToken(); // skip method
		// URL
		entry.addAttributeValue("base",toker.nextToken());

		addParameters(toker, entry);

		StringBuffer buf = new StringBuffer();
		String temp;

		// Consumes the header block up to and including the blank line, so for POST the body is
		// next on the reader; it reads from the in field.
		while ((temp = in.readLine()) != null) 
		{
			buf.append(temp);
			buf.append("\n");
			if ( temp.length() < 1 )
				break;
		}

		logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.HEADERBEGIN.INFO"));
		logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.HEADERSTRING.INFO", buf.toString()));
		logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.HEADEREND.INFO"));

		// Reparsing the collected text with InternetHeaders handles RFC 822 style "Name: value"
		// lines.
		InternetHeaders ih = 
			new InternetHeaders(new StringBufferInputStream(buf.toString()));

		logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.PARSEDHEADERBEGIN.INFO"));
		Enumeration hdrs = ih.getAllHeaders();

		while (hdrs.hasMoreElements()) {
			Header hdr = (Header) hdrs.nextElement();
			// Each header becomes an entry property under its name as sent by the client.
			entry.setProperty(hdr.getName(), hdr.getValue());
			logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.HEADERPARSED.INFO", new Object[] { hdr.getName(), hdr.getValue() }));
		}

		logmsg(sResHash.getString("CONNECTOR.OLDHTTPSRV.PARSEDHEADEREND.INFO"));

		return entry;
	}

	private String mapValue(String str)
	{
		int x=0;

		String rc = "";
		while (x < str.length() ) {
			if ( str.charAt(x) == '%' ) {
				x++;
		   	rc = rc + (char) StringUtils.fromHex(str.substring(x,x+2));
				x += 2;
			} else {
		   	rc = rc + str.charAt(x++);
			}
		}

		return rc;
	}

	private void addParameters(StringTokenizer toker, Entry entry) throws Exception 
	{
		while (toker.hasMoreTokens()) {
			String token = toker.nextToken();
			// Tokens without '=' are dropped. The split is at the first '=', so "a=b=c" gives key
			// "a" and value "b=c", and URLDecoder turns '+' into a space.
			if ( token.indexOf("=") != -1 ) 
			{
				int equalIndex = token.indexOf("=");
				String key = token.substring(0, equalIndex);
				String value = token.substring(equalIndex+1);
				entry.addAttributeValue(URLDecoder.decode(key),URLDecoder.decode(value));
			}
		}
	}
	
    public String getVersion() {
            return "2.1-di6.1.1 1.18 2006/09/18";
    }



}
