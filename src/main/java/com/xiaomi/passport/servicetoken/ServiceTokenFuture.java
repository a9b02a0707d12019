/*
 * A Future whose result is a ServiceTokenResult, returned by both IServiceTokenUtil calls.
 */
package com.xiaomi.passport.servicetoken;

import java.util.concurrent.Future;

public interface ServiceTokenFuture extends Future<ServiceTokenResult> {
}
