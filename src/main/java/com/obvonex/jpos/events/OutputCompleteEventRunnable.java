/*
 * Wraps a callback target and an output-complete event so that running it delivers the event
 * through fireOutputCompleteEvent.
 */
package com.obvonex.jpos.events;

import jpos.events.OutputCompleteEvent;
import jpos.services.EventCallbacks;

public class OutputCompleteEventRunnable implements Runnable {
    private final EventCallbacks cb;
    private final OutputCompleteEvent event;

    public OutputCompleteEventRunnable(EventCallbacks cb, OutputCompleteEvent event) {
        this.cb = cb;
        this.event = event;
    }

    public void run() {
        this.cb.fireOutputCompleteEvent(this.event);
    }
}
