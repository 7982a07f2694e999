package com.qualavio.bell.model;

/**
 * An EventBus event: its type and a message.
 */
public class MessageEvent {
    private EventType type;
    private String message;

    public MessageEvent(EventType type, String message) {
        this.type = type;
        this.message = message;
    }

    public EventType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
