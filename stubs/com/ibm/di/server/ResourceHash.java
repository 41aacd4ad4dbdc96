/* Stand-in for the host server's ResourceHash: a resource bundle whose messages MessageFormat fills in. */
package com.ibm.di.server;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class ResourceHash
{
	private ResourceBundle bundle;

	public static ResourceHash getHash(String name)
	{
		ResourceHash hash = new ResourceHash();
		hash.bundle = ResourceBundle.getBundle(name);
		return hash;
	}

	public String getString(String key) { return getString(key, new Object[0]); }

	public String getString(String key, String value) { return getString(key, new Object[] { value }); }

	public String getString(String key, Object[] values) { return MessageFormat.format(bundle.getString(key), values); }
}
