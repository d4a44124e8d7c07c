// Stand-in for the Google Cast SDK class of this name, written for this app. The app declares no
// additional session providers, so the stand-in has no members.
package com.google.android.gms.cast.framework;

/**
 * Empty here, unlike the real SessionProvider, which takes a context and a category and declares
 * abstract createSession and isSessionRecoverable.
 */
public abstract class SessionProvider {
}
