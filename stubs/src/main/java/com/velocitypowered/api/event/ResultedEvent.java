// Stand-in for the Velocity API's ResultedEvent: an event that carries a result.
package com.velocitypowered.api.event;

public interface ResultedEvent<R extends ResultedEvent.Result> {

    R getResult();

    void setResult(R result);

    /** Whether the event may go on. */
    interface Result {
        boolean isAllowed();
    }
}
