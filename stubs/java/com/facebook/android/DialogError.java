// Stand-in for the Facebook SDK dialog error passed to Facebook.DialogListener; the code reads no
// member.
package com.facebook.android;

/**
 * A plain object here; the SDK's DialogError is a Throwable.
 */
public class DialogError {
}
