/*
 * A single static string helper that tidies an address before the stream is requested.
 */
package com.talmevik;

public class AndroidUtilities {
	
	/** The address to play: surrounding spaces trimmed, inner spaces encoded as %20. */
	public static String fixUrl(String _url) {
		return _url.trim().replace(" ", "%20");
	}
}
