// Stand-in for HMS Push Kit's RemoteMessage (Huawei's HMS is not served on Maven Central): a
// push's data, as the host that delivers it gives it.
package com.huawei.hms.push;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }
}
