/*
 * Wraps a callback target and a status-update event so that running it delivers the event.
 */
package com.obvonex.jpos.events;

import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

public class StatusUpdateEventRunnable implements Runnable {
    private final EventCallbacks cb;
    private final StatusUpdateEvent event;

    public StatusUpdateEventRunnable(EventCallbacks cb, StatusUpdateEvent event) {
        this.cb = cb;
        this.event = event;
    }

    public void run() {
        // A null callback makes run do nothing, so the event is dropped.
        if (this.cb != null)
            this.cb.fireStatusUpdateEvent(this.event);
    }
}
