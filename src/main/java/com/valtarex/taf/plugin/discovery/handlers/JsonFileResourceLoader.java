/*
 * Loads the discovery seed data from two JSON files on the classpath under the detection/
 * directory and returns one array from each: classificationTree from the classification file and
 * mappings from the mappings file. Both methods find the directory URL through a class loader,
 * parse the file, and wrap any IOException in a PluginMtpBusinessLogicException that carries the
 * seed-data-not-saved message.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.taf.plugin.discovery.exception.PluginMtpBusinessLogicException;
import com.valtarex.taf.plugin.discovery.util.MessageUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;

import java.io.IOException;
import java.net.URL;

/**
 * JSON file based resource loader class.
 * 
 */
public class JsonFileResourceLoader implements ResourceLoader {

    /**
     * The trailing slash matters because new URL(base, file) resolves the file inside this
     * directory: .../detection/ plus classification_tree.json gives
     * .../detection/classification_tree.json. Without the slash, the file would resolve next to
     * detection instead.
     */
    static final String METADATA_LOCATION = "detection/";
    static final String CLASSIFICATION_TREE_FILE = "classification_tree.json";
    static final String DETECTION_TASK_MAPPING_FILE = "detection_task_mappings.json";
    static final String CLASSIFICATION_TREE = "classificationTree";
    static final String DETECTION_TASK_MAPPINGS = "mappings";

    @Override
    public JsonNode getClassificationTree() {
        try {
            URL detectionResource = DiscoverySupportInitializationHandler.class.getClassLoader().getResource(METADATA_LOCATION);
            JsonNode classificationTree = JsonLoader.fromURL(new URL(detectionResource, CLASSIFICATION_TREE_FILE));
            // On an object node, withArray returns the existing array, or adds and returns an
            // empty one when the property is absent.
            return classificationTree.withArray(CLASSIFICATION_TREE);
        } catch (IOException e) {
            throw new PluginMtpBusinessLogicException(e, MessageUtil.serviceErrorSeedDataNotSavedSuccessfully());
        }
    }

    @Override
    public JsonNode getDetectionTaskMappings() {
        try {
            URL detectionResource = DiscoverySupportInitializationHandler.class.getClassLoader().getResource(METADATA_LOCATION);
            JsonNode mappings = JsonLoader.fromURL(new URL(detectionResource, DETECTION_TASK_MAPPING_FILE));
            return mappings.withArray(DETECTION_TASK_MAPPINGS);
        } catch (IOException e) {
            throw new PluginMtpBusinessLogicException(e, MessageUtil.serviceErrorSeedDataNotSavedSuccessfully());
        }
    }
}
