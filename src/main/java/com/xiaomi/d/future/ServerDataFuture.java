package com.xiaomi.d.future;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A future of client data: the server data it is given is converted to client data, and a failed
 * conversion completes the future with that failure. The callback, if any, runs once it is done.
 */
public abstract class ServerDataFuture<ServerDataType, ClientDataType> extends FutureTask<ClientDataType> {
    private final Callback<ClientDataType> callback;

    public interface Callback<ClientDataType> {
        void call(ServerDataFuture<?, ClientDataType> future);
    }

    protected ServerDataFuture(Callback<ClientDataType> callback) {
        // The task is never meant to run, and run() would complete it with this exception.
        super(() -> {
            throw new IllegalStateException("completed only through setServerData");
        });
        this.callback = callback;
    }

    /**
     * Only the first completion counts, so later calls, or calls after cancel, are ignored.
     */
    public void setServerData(ServerDataType data) {
        try {
            set(convertServerDataToClientData(data));
        } catch (Throwable t) {
            // Conversion errors, unchecked ones included, come out of get() as an
            // ExecutionException.
            setException(t);
        }
    }

    @Override
    protected void done() {
        // done() also fires on cancel, so the callback must check isCancelled before calling
        // get().
        if (callback != null) {
            callback.call(this);
        }
    }

    protected abstract ClientDataType convertServerDataToClientData(ServerDataType data) throws Throwable;

    public abstract void interpretExecutionException(ExecutionException e) throws Exception;
}
