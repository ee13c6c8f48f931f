package com.lanrodex.sdk.jni;

/**
 * Stand-in for the native SDK's IJniServices, which can't be had here: the services base class
 * that CacheJniServices extends. It has no members.
 */
public abstract class IJniServices {
}
