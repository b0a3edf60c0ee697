/* Stand-in for the Facebook SDK 3.x HttpMethod (see Request). */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
