/* Stand-in for the host server's Connector base class: only what OldHTTPServer calls, and setParam for the host. */
package com.ibm.di.connector;

import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class Connector
{
	private String name;

	private Map<String, String> params = new HashMap<String, String>();

	private PropertiesParser parser;

	public void setName(String name) { this.name = name; }

	public void setModes(String[] modes) { }

	public String getParam(String name) { return params.get(name); }

	public void setParam(String name, String value) { params.put(name, value); }

	public void setProperty(String name, Object value) { }

	public void logmsg(String msg) { System.out.println(name + ": " + msg); }

	public boolean debugMode() { return "true".equals(getParam("debug")); }

	public void debug(String msg) { logmsg(msg); }

	public void initParser(Reader in, Writer out) { parser = new PropertiesParser(in); }

	public PropertiesParser getParser() { return parser; }

	public void terminate() throws Exception { }
}
