/*
 * Tells a listener which request a result belongs to: its id, the command class name taken from
 * the intent action, the client data, and the intent that was sent.
 */
package com.quadetix.yacose.request;

import android.content.Intent;
import android.os.Parcelable;

import com.quadetix.yacose.handler.AbstractCommand;

public class Request {

    public final int requestId;
    private final String commandName;
    public final Parcelable clientData;
    public final Intent originalIntent;

    public Request(int requestId, String commandName, Parcelable clientData, Intent originalIntent) {
        this.requestId = requestId;
        this.commandName = commandName;
        this.clientData = clientData;
        this.originalIntent = originalIntent;
    }

    /**
     * Compares the fully qualified class name with the stored action, which lets one listener tell
     * the results of different commands apart.
     */
    public boolean forCommand(Class<? extends AbstractCommand> commandClass) {
        return commandClass.getName().equals(commandName);
    }
}
