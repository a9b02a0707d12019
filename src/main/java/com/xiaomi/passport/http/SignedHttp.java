package com.xiaomi.passport.http;

import com.xiaomi.passport.support.SecurityUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Account calls made with a service token: the parameters carry a "signature" made with the
 * token's security (SecurityUtils.generateSignature over method, path and parameters); the cookies
 * carry the token. The parameters are sent as they are (encrypt is not applied by this client).
 */
public class SignedHttp {

    public static ResponseContent.MapContent getSigned(String url, Map<String, String> params,
                                                       Map<String, String> cookies, boolean encrypt,
                                                       String security)
            throws IOException, AccessDeniedException, ExpiredTokenException, ApiRequestException {
        return PassportHttp.fetchMap(url, sign("GET", url, params, security), cookies, true);
    }

    public static ResponseContent.MapContent postSigned(String url, Map<String, String> params,
                                                        Map<String, String> cookies, boolean encrypt,
                                                        String security)
            throws IOException, AccessDeniedException, ExpiredTokenException, ApiRequestException {
        return PassportHttp.submitMap(url, sign("POST", url, params, security), cookies, true);
    }

    private static Map<String, String> sign(String method, String url, Map<String, String> params,
                                            String security) throws IOException, ApiRequestException {
        // Entries with a null key or value are dropped before signing, so the signature covers
        // exactly the parameters that are sent.
        Map<String, String> signed = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    signed.put(e.getKey(), e.getValue());
                }
            }
        }
        String signature = SecurityUtils.generateSignature(method, new URL(url).getPath(), signed, security);
        // generateSignature returns null when the security is null or empty.
        if (signature == null) {
            throw new ApiRequestException("no security to sign the request with");
        }
        // The signature is added after signing, so it never covers itself.
        signed.put("signature", signature);
        return signed;
    }
}
