// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.commons.json;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class JsonUtil {

    private JsonUtil() {
    }

    public static ObjectNode createObjectNode() {
        return JsonNodeFactory.instance.objectNode();
    }
}
