/*
 * Immutable event that carries one string message, set once by the constructor.
 */
package com.seldatix.interfaces;

public class MessageEvent {
    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
