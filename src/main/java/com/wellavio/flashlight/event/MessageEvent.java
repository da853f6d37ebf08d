package com.wellavio.flashlight.event;

/**
 * The EventBus event that the screens subscribe to.
 */
public class MessageEvent {
}
