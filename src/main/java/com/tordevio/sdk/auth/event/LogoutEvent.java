package com.tordevio.sdk.auth.event;

/** Posted on the EventBus when the user signs out. */
public class LogoutEvent {
}
