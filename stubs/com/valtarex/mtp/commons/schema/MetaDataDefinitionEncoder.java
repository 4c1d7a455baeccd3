// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.commons.schema;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Gives a metadata definition id the form it takes in an includes list: here URL-safe Base64 of
 * its UTF-8 bytes.
 */
public class MetaDataDefinitionEncoder {

    public String encode(String id) {
        return Base64.getUrlEncoder().encodeToString(id.getBytes(StandardCharsets.UTF_8));
    }
}
