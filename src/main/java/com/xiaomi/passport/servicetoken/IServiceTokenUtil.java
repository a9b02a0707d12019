/*
 * Fetches and invalidates a service token for a sid, with each answer delivered through a future.
 */
package com.xiaomi.passport.servicetoken;

import android.content.Context;

public interface IServiceTokenUtil {
    ServiceTokenFuture getServiceToken(Context context, String sid);

    ServiceTokenFuture invalidateServiceToken(Context context, ServiceTokenResult token);
}
