/* Stand-in for the host server's StringUtils: only fromHex. */
package com.ibm.di.util;

public class StringUtils
{
	public static int fromHex(String hex) { return Integer.parseInt(hex, 16); }
}
