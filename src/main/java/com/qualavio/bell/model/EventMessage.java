package com.qualavio.bell.model;

/**
 * The event the app posts on EventBus. It is a MessageEvent, so subscribers of either class
 * receive it.
 */
public class EventMessage extends MessageEvent {

    public EventMessage(EventType type, String message) {
        super(type, message);
    }
}
