/*
 * Stand-in for the BaseRequestListener helper that apps kept beside the Facebook SDK
 * (sign-in/upload service), written from the app's calls only.
 */
package com.facebook.android;

/**
 * Base of the app's request listeners; the app gives both methods.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
