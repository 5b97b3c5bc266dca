/*
 * Carries no message, error code or failing URL, unlike the SDK's DialogError, whose constructor
 * takes all three.
 */
package com.facebook.android;

/**
 * Stand-in for the Facebook SDK's error of the sign-in dialog (a sign-in service, not rebuilt
 * here); the stand-in shows no dialog, so it never raises one.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;

}
