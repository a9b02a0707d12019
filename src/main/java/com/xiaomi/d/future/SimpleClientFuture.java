/*
 * Future whose server and client data types are the same, so conversion passes values through
 * unchanged. Its blocking get variants refuse to run on the Android main thread, and execution
 * exceptions are rethrown as they are.
 */
package com.xiaomi.d.future;

import android.os.Looper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * SimpleClientFuture is a future that the client data is the same as the server data.
 */
public class SimpleClientFuture<DataType> extends ServerDataFuture<DataType, DataType> {

    public SimpleClientFuture() {
        //noinspection ConstantConditions
        super(null);
    }

    @Override
    protected DataType convertServerDataToClientData(DataType data) throws Throwable {
        // Identity conversion, because the value already arrives in client form.
        return data;
    }

    @Override
    public DataType get() throws InterruptedException, ExecutionException {
        // Checked before delegating, so a call on the main thread throws at once instead of
        // blocking. Threads without a Looper get null from myLooper and pass the check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("SimpleClientFuture#get() should NOT be called on main thread!");
        }
        return super.get();
    }

    @Override
    public DataType get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("SimpleClientFuture#get(long, TimeUnit) should NOT be called on main thread!");
        }
        return super.get(timeout, unit);
    }

    @Override
    public void interpretExecutionException(ExecutionException e) throws Exception {
        throw e;
    }
}
