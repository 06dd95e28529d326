/*
 * Abstract holder pairing a command model of any type with a message; both fields are protected so
 * subclasses can use them directly, and the setters accept null.
 */
package com.vallator.genericbroker.core.model;

import com.vallator.genericbroker.integration.model.Message;

public abstract class Payload<T, MessageModel extends Message> {
    protected T commandModel;
    protected MessageModel message;

    public T getCommandModel() {
        return commandModel;
    }

    public void setCommandModel(T commandModel) {
        this.commandModel = commandModel;
    }

    public MessageModel getMessage() {
        return message;
    }

    public void setMessage(MessageModel message) {
        this.message = message;
    }

}
