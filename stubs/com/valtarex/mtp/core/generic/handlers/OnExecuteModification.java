// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public interface OnExecuteModification {

    ObjectNode onExecuteModification(JsonNode dataIn);
}
