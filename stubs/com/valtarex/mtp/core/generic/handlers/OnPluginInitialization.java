// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.core.generic.handlers;

import com.fasterxml.jackson.databind.JsonNode;

public interface OnPluginInitialization {

    JsonNode onPluginInitialization(JsonNode jsonNode);
}
