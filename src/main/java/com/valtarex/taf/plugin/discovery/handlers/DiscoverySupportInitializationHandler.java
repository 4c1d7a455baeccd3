/*
 * Seeds the asset classification hierarchy and its links to detection tasks from the
 * ResourceLoader's JSON data when the plugin initializes. onPluginInitialization resolves the
 * classification service once and passes it first to createClassificationTree, which adds missing
 * classification records and parent-child relationship records, and then to
 * addAssetClassificationDetectionTaskRelationships, which links stored classifications to stored
 * detection tasks. That order matters: the mapping step only looks classifications up, so a node
 * the tree step has not created yet would be skipped. Every create is preceded by a lookup, so
 * running this again adds only what is missing.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import static com.valtarex.taf.plugin.discovery.util.LazyObject.createLazyObject;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.discovery.constants.AssetClassificationDetectionTaskRelationshipProperties;
import com.valtarex.taf.plugin.discovery.constants.AssetClassificationProperties;
import com.valtarex.taf.plugin.discovery.constants.AssetClassificationRelationshipProperties;
import com.valtarex.taf.plugin.discovery.constants.ClassificationTreeProperties;
import com.valtarex.taf.plugin.discovery.constants.DetectionTaskMappingsProperties;
import com.valtarex.taf.plugin.discovery.constants.DetectionTaskProperties;
import com.valtarex.taf.plugin.discovery.util.DomainServiceUtil;
import com.valtarex.taf.plugin.discovery.util.QueryResultHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Queues;

import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.query.Criteria;

public class DiscoverySupportInitializationHandler implements OnPluginInitialization {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoverySupportInitializationHandler.class);
    private DomainServiceFactory domainServiceFactory;
    private DomainServiceUtil domainServiceUtil;
    private ResourceLoader resourceLoader;

    /**
     * This service is fetched from the factory by this raw name, not through DomainServiceUtil's
     * type lookup used for the other entities.
     */
    static final String CLASSIFICATION_DETECTIONTASKS_RELATIONSHIP_SERVICE = "classificationdetectionrelationships";

    @Autowired
    public DiscoverySupportInitializationHandler(DomainServiceFactory domainServiceFactory,
                                                 DomainServiceUtil domainServiceUtil,
                                                 ResourceLoader resourceLoader) {
        this.domainServiceFactory = domainServiceFactory;
        this.domainServiceUtil = domainServiceUtil;
        this.resourceLoader = resourceLoader;
    }



    /**
     * Returns the incoming node untouched; all of the work is done as writes through the domain
     * services.
     */
    @Override
    public JsonNode onPluginInitialization(JsonNode jsonNode) {

        DomainService assetClassificationService = this.domainServiceUtil
                .getDomainServiceByType(this.domainServiceFactory, AssetClassificationProperties.ENTITY_NAME);

        //Create classification tree if missing
        createClassificationTree(assetClassificationService);

        //Add Asset Classification <---> DetectionTask relationships as necessary
        addAssetClassificationDetectionTaskRelationships(assetClassificationService);

        return jsonNode;
    }

    /**
     * Creates the Asset Classification tree if not present.
     */
    public void createClassificationTree(DomainService assetClassificationService) {

        // Relationship service for parent-child links, resolved here because only this tree step
        // writes them.
        final DomainService assetClassificationRelationshipService = this.domainServiceUtil
                .getDomainServiceByType(this.domainServiceFactory, AssetClassificationRelationshipProperties.ENTITY_NAME);

        JsonNode classificationTree = this.resourceLoader.getClassificationTree();

        // Every tree node is queued up front; each names itself by programmaticName and its parent
        // by parent.
        Queue<JsonNode> nodes = Queues.newArrayDeque(classificationTree);
        // Holds the programmatic names still expected to be created, so a node whose parent is not
        // stored yet can be told apart: parent still pending or parent never coming.
        Set<String> names = nodes.stream().map(node -> node.path(ClassificationTreeProperties.PROGRAMMATIC_NAME).asText())
                .collect(Collectors.toSet());
        while (!nodes.isEmpty()) {
            JsonNode node = nodes.remove();
            String parentProgrammaticName = node.path(ClassificationTreeProperties.PARENT).asText();

            // The parent is searched among stored classifications, not among queued nodes, so a
            // node is only created once its parent record exists.
            Criteria criteria = Criteria.where(ClassificationTreeProperties.PROGRAMMATIC_NAME).is(parentProgrammaticName);
            Filter filter = new Filter();
            filter.setQuery(criteria.getCriteriaObject().toString());

            final Optional<JsonNode> optionalParent = QueryResultHelper.findFirst(assetClassificationService, filter);
            optionalParent.ifPresent(parent -> {
                createClassificationNode(assetClassificationService, assetClassificationRelationshipService, parent, node);
            });

            // Example: queue [B (parent A), A (parent R)] with R already stored. B's parent A is
            // not found but is in names, so B goes to the back. A is then created under R, and on
            // B's second turn A is found.
            if (!optionalParent.isPresent()) {
                if (names.contains(parentProgrammaticName)) {
                    LOGGER.debug("Parent node **{}** not found. Deferring creation of the node **{}**."
                            , parentProgrammaticName, createLazyObject(() -> node.path(ClassificationTreeProperties.PROGRAMMATIC_NAME).asText()));
                    // Re-adding to the tail gives the other queued nodes, including the pending
                    // parent, a turn before this node is tried again.
                    nodes.add(node);
                } else {
                    LOGGER.warn("Parent node **{}** not found and not listed to be created in the classification tree."
                            + " Node **{}** will NOT be created.", parentProgrammaticName,
                            createLazyObject(() -> node.path(ClassificationTreeProperties.PROGRAMMATIC_NAME).asText()));
                    // Dropping this name means its own children, when their turn comes, also land
                    // in this branch and are dropped instead of waiting on a parent that will
                    // never be created.
                    names.remove(node.path(ClassificationTreeProperties.PROGRAMMATIC_NAME).asText());
                }
            }

        }
    }

    /**
     * Ensures a classification record exists for the tree node and that it is linked under the
     * given parent record; both steps check before creating, so repeated calls are harmless.
     */
    private void createClassificationNode(DomainService assetClassificationService,
                                          DomainService assetClassificationRelationshipService,
                                          JsonNode assetClassificationParentNode,
                                          JsonNode treeNode) {
        String name = treeNode.path(ClassificationTreeProperties.NAME).asText();
        String programmaticName = treeNode.path(ClassificationTreeProperties.PROGRAMMATIC_NAME).asText();


        // Matches an existing classification by programmatic name, so a record already present is
        // reused, keeping its stored name, rather than duplicated.
        Criteria criteria = Criteria.where(ClassificationTreeProperties.PROGRAMMATIC_NAME).is(programmaticName);
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        Optional<JsonNode> optionalClassificationNode = QueryResultHelper.findFirst(assetClassificationService, filter);

        LOGGER.debug("Creating asset classification node **{}** if not there.", programmaticName);

        // orElseGet calls create only when the lookup came back empty; the new record carries just
        // name and programmaticName.
        JsonNode assetClassificationChildNode = optionalClassificationNode.orElseGet(() -> {
            return assetClassificationService.create(JsonUtil.createObjectNode()
                    .put(ClassificationTreeProperties.NAME, name)
                    .put(ClassificationTreeProperties.PROGRAMMATIC_NAME, programmaticName));
        });


        // The link is matched on the exact parent and child id pair, so a child already linked
        // under a different parent still gets this additional link.
        criteria = criteria().andOperator(
                Criteria.where(AssetClassificationRelationshipProperties.ATTR_SOURCE_ID)
                        .is(assetClassificationParentNode.path("_id").asText()),
                Criteria.where(AssetClassificationRelationshipProperties.ATTR_TARGET_ID)
                        .is(assetClassificationChildNode.path("_id").asText()));
        filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        // The predicate accepts every item, so this is true only when the filter itself matches no
        // relationship record.
        if (QueryResultHelper.noneMatch(assetClassificationRelationshipService, filter,
                item -> true)) {
            LOGGER.debug("Creating AssetClassificationRelationship between parent **{}** with id **{}** and child **{}** with id **{}**.",
                    createLazyObject(() -> assetClassificationParentNode.path(ClassificationTreeProperties.PROGRAMMATIC_NAME).asText()),
                    createLazyObject(() -> assetClassificationParentNode.path("_id").asText()),
                    programmaticName,
                    createLazyObject(() -> assetClassificationChildNode.path("_id").asText()));
            // Relationships are stored by record id, read from each node's _id field, not by
            // programmatic name.
            assetClassificationRelationshipService.create(JsonUtil.createObjectNode()
                    .put(AssetClassificationRelationshipProperties.ATTR_SOURCE_ID , assetClassificationParentNode.path("_id").asText())
                    .put(AssetClassificationRelationshipProperties.ATTR_TARGET_ID , assetClassificationChildNode.path("_id").asText()));
        }

    }

    /**
     * Add AssetClassifcation <---> DetectionTask relationships as necessary.
     */
    public void addAssetClassificationDetectionTaskRelationships(DomainService assetClassificationService) {
        // Detection tasks are found by type through DomainServiceUtil, while the link service
        // below is taken from the factory by name.
        final DomainService detectionTaskService = this.domainServiceUtil
                .getDomainServiceByType(this.domainServiceFactory, DetectionTaskProperties.ENTITY_NAME);

        final DomainService assetClassificationDetectionTaskRelationshipService =
                this.domainServiceFactory.get(CLASSIFICATION_DETECTIONTASKS_RELATIONSHIP_SERVICE);

        JsonNode mappings = this.resourceLoader.getDetectionTaskMappings();
        // Each entry names a detection task, a classification node by programmatic name and a
        // priority; asInt yields 0 when priority is absent or not numeric.
        for (JsonNode mapping : mappings) {
            String taskName = mapping.path(DetectionTaskMappingsProperties.DETECTION_TASK_NAME).asText();
            String assetClassificationNodeName = mapping.path(DetectionTaskMappingsProperties.NODE_NAME).asText();
            int priority = mapping.path(DetectionTaskMappingsProperties.PRIORITY).asInt();

            // Tasks are matched by name and classifications by programmatic name, taking the first
            // match of each.
            Criteria criteria = Criteria.where(DetectionTaskProperties.NAME).is(taskName);
            Filter filter = new Filter();
            filter.setQuery(criteria.getCriteriaObject().toString());
            final Optional<JsonNode> optionalDetectionTask = QueryResultHelper.findFirst(detectionTaskService, filter);

            criteria = Criteria.where(ClassificationTreeProperties.PROGRAMMATIC_NAME).is(assetClassificationNodeName);
            filter = new Filter();
            filter.setQuery(criteria.getCriteriaObject().toString());
            final Optional<JsonNode> optionalAssetClassificationNode = QueryResultHelper.findFirst(assetClassificationService, filter);

            // A link is processed only when both the task and the classification are already
            // stored; otherwise the mapping is skipped without logging.
            optionalDetectionTask.ifPresent(detectionTask -> optionalAssetClassificationNode.ifPresent(assetClassificationNode -> {
                processAssetClassificationDetectionTaskRelationship(assetClassificationDetectionTaskRelationshipService,
                        assetClassificationNode, detectionTask, priority);
            }));
        }

    }

    /**
     * Existence is checked on the classification and task id pair alone, so a stored link keeps
     * its old priority even if the mapping now gives a different one.
     */
    private void processAssetClassificationDetectionTaskRelationship(DomainService assetClassificationDetectionTaskRelationshipService,
                                               JsonNode assetClassificationNode, JsonNode detectionTask,
                                               int priority) {
        String assetClassificationNodeId = assetClassificationNode.path("_id").asText();
        String detectionTaskId = detectionTask.path("_id").asText();

        // Both conditions are combined with AND under an empty root Criteria so they form one
        // query document.
        Criteria criteria = criteria().andOperator(Criteria.where(AssetClassificationDetectionTaskRelationshipProperties.ATTR_SOURCE_ID)
                .is(assetClassificationNodeId),
                Criteria.where(AssetClassificationDetectionTaskRelationshipProperties.ATTR_TARGET_ID)
                        .is(detectionTaskId));
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        if (QueryResultHelper.noneMatch(assetClassificationDetectionTaskRelationshipService, filter, item -> true)) {
            LOGGER.debug("Creating AssetClassificationDetectionTaskRelationship between asset classification node **{}** with id **{}** and detection task **{}** with id **{}**."
                    , createLazyObject(() -> assetClassificationNode.path(ClassificationTreeProperties.PROGRAMMATIC_NAME).asText())
                    , createLazyObject(() -> assetClassificationNode.path("_id").asText())
                    , createLazyObject(() -> detectionTask.path(DetectionTaskProperties.NAME).asText())
                    , createLazyObject(() -> detectionTask.path("_id").asText()));
            assetClassificationDetectionTaskRelationshipService.create(JsonUtil.createObjectNode()
                    .put(AssetClassificationDetectionTaskRelationshipProperties.ATTR_SOURCE_ID , assetClassificationNodeId)
                    .put(AssetClassificationDetectionTaskRelationshipProperties.ATTR_TARGET_ID , detectionTaskId)
                    .put(AssetClassificationDetectionTaskRelationshipProperties.PRIORITY, priority));
        }

    }

    /**
     * Fresh empty Criteria used only as the root for andOperator; a new instance per call keeps
     * earlier conditions from leaking into later queries.
     */
    private Criteria criteria() {
        return new Criteria();
    }
}
