package com.valtarex.taf.plugin.discovery.handlers;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Generic resource loader to retrieve classification tree & detection task
 * mappings.
 * 
 */
public interface ResourceLoader {

    /**
     * To get the classification tree array.
     *
     * @return classification tree array node.
     */
    JsonNode getClassificationTree();

    /**
     * To get the detection task mappings array.
     *
     * @return detection task mappings array node.
     */
    JsonNode getDetectionTaskMappings();
}
