package com.elvevan.android.push_lite.exception

/**
 * A server call that can't be made yet, such as one that needs the device address before the
 * device is registered.
 */
class PushServerInteractionException(message: String) : Exception(message)
