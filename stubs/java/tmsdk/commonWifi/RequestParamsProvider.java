// Stands in for the WiFi SDK's request-parameter hook (served by no registry): the host adds its
// parameters to the SDK's requests.
package tmsdk.commonWifi;

import java.util.HashMap;
import java.util.Map;

public interface RequestParamsProvider {
    HashMap<String, String> appendParams(Map<String, String> params);
}
