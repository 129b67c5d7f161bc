// Stand-in for the Facebook SDK error passed to Facebook.DialogListener; the code reads no member.
package com.facebook.android;

/**
 * A plain object here; the SDK's FacebookError is a RuntimeException.
 */
public class FacebookError {
}
