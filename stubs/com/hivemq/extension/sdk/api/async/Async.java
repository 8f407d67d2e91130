/* Stand-in for the broker's extension SDK: only the members this extension calls. */
package com.hivemq.extension.sdk.api.async;

/** An output handed over to another thread; the host decides when it is resumed or timed out. */
public interface Async<T> {

    T getOutput();

    void resume();

    Status getStatus();

    enum Status {
        RUNNING,
        CANCELED,
        DONE
    }
}
