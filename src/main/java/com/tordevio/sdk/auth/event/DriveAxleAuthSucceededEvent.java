package com.tordevio.sdk.auth.event;

/** Posted on the EventBus once the session holds a backend token. */
public class DriveAxleAuthSucceededEvent {
}
