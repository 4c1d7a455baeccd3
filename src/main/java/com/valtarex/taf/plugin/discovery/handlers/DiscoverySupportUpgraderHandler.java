/*
 * Modification step that removes the snmpAssets classification subtree and rebuilds
 * classifications and detection-task links from the current resource files. onExecuteModification
 * finds the snmpAssets record and collects its id plus the ids findChildrenIds gathers through
 * parent-child relationship records. It then deletes the detection-task links of those ids and of
 * snmpAssets' parent, deletes those classification records, and runs a new
 * DiscoverySupportInitializationHandler with the same services and loader. Because initialization
 * creates only what is missing, that run restores the removed nodes and links from the JSON data
 * and leaves existing ones as they are. It returns an empty object node.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnExecuteModification;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.discovery.constants.AssetClassificationDetectionTaskRelationshipProperties;
import com.valtarex.taf.plugin.discovery.constants.AssetClassificationProperties;
import com.valtarex.taf.plugin.discovery.constants.AssetClassificationRelationshipProperties;
import com.valtarex.taf.plugin.discovery.constants.DetectionTaskProperties;
import com.valtarex.taf.plugin.discovery.util.DomainServiceUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.mongodb.core.query.Criteria;

public class DiscoverySupportUpgraderHandler implements OnExecuteModification {

    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoverySupportUpgraderHandler.class);
    private DomainServiceFactory domainServiceFactory;
    private DomainServiceUtil domainServiceUtil;
    private ResourceLoader resourceLoader;

    /**
     * Same raw service name the initialization handler uses, so both reach the same link records.
     */
    private static final String CLASSIFICATION_DETECTIONTASKS_RELATIONSHIP_SERVICE =
            "classificationdetectionrelationships";
    /**
     * Programmatic name of the classification whose subtree this modification replaces.
     */
    private static final String SNMP_ASSETS_PROG_NAME = "snmpAssets";

    @Autowired
    public DiscoverySupportUpgraderHandler(final DomainServiceFactory domainServiceFactory,
                                           final DomainServiceUtil domainServiceUtil,
                                           final ResourceLoader resourceLoader) {
        this.domainServiceFactory = domainServiceFactory;
        this.domainServiceUtil = domainServiceUtil;
        this.resourceLoader = resourceLoader;
    }

    @Override
    public ObjectNode onExecuteModification(final JsonNode dataIn) {
        LOGGER.debug("inside DiscoverySupportUpgraderHandler");
        final DomainService assetClassificationService = this.domainServiceUtil
                .getDomainServiceByType(this.domainServiceFactory, AssetClassificationProperties.ENTITY_NAME);

        final DomainService assetClassificationRelationshipService = this.domainServiceUtil
                .getDomainServiceByType(this.domainServiceFactory, AssetClassificationRelationshipProperties.ENTITY_NAME);
        // getSnmpAsset throws when no record matches, so this step requires the snmpAssets
        // classification to exist.
        final JsonNode snmpAsset = this.getSnmpAsset(assetClassificationService);
        final String snmpAssetId = snmpAsset.path("_id").asText();

        List<String> assetClassificationIdsToRemove = new ArrayList<>();
        LOGGER.debug("ID of asset classification with programmatic name: "
                + SNMP_ASSETS_PROG_NAME + " and ID: " + snmpAssetId
                + " added to the list of asset classifications to be removed.");
        // The snmpAssets node itself is listed first, ahead of the ids gathered beneath it.
        assetClassificationIdsToRemove.add(snmpAssetId);

        LOGGER.debug("IDs of all children of asset classification with programmatic name: "
                + SNMP_ASSETS_PROG_NAME + " and ID: " + snmpAssetId
                + " added to the list of asset classifications to be removed.");
        assetClassificationIdsToRemove.addAll(
                findChildrenIds(snmpAssetId, assetClassificationRelationshipService));

        // Initialization skips any classification and task pair that already has a link, so
        // clearing the parent's links is what lets their priorities be rewritten from the current
        // mappings; with no parent relationship this step is skipped.
        final JsonNode snmpParent = this.getSnmpParent(assetClassificationRelationshipService, snmpAssetId);
        if (snmpParent != null) {
            final String snmpParentId = snmpParent.path(AssetClassificationRelationshipProperties.ATTR_SOURCE_ID).asText();

            LOGGER.debug("Removing detection task relationships for parent of asset classification with programmatic name: "
                    + SNMP_ASSETS_PROG_NAME + ".  Parent classification ID: " + snmpParentId);
            this.removeClassificationDetectionRelationShips(Arrays.asList(snmpParentId));
        }

        // Links are deleted by source id before the classifications, using the same id list for
        // both.
        this.removeClassificationDetectionRelationShips(assetClassificationIdsToRemove);
        this.removeAssetClassifications(assetClassificationService, assetClassificationIdsToRemove);

        LOGGER.debug("Recreating asset classifications and detection task relationships using current JSON files.");
        // A new handler is built instead of the bean, but with the same factory, util and loader,
        // so it behaves as plugin initialization does.
        final DiscoverySupportInitializationHandler initializer =
                new DiscoverySupportInitializationHandler(this.domainServiceFactory, this.domainServiceUtil,
                        resourceLoader);
        initializer.onPluginInitialization(dataIn);

        return JsonNodeFactory.instance.objectNode();
    }

    /**
     * Resolves the link service once by its raw name, then issues one filter delete per
     * classification id.
     */
    private void removeClassificationDetectionRelationShips(final List<String> assetClassificationIds) {
        final DomainService assetClassificationDetectionTaskRelationshipService =
                this.domainServiceFactory.get(CLASSIFICATION_DETECTIONTASKS_RELATIONSHIP_SERVICE);

        LOGGER.debug("Removing detection task relationships for the list of asset classifications.  List size: "
                + assetClassificationIds.size());
        for (String assetClassificationId : assetClassificationIds) {
            LOGGER.debug("Removing detection task relationships for asset classification with ID: "
                    + assetClassificationId);
            this.removeFromClassificationDetectionRelationShips(assetClassificationDetectionTaskRelationshipService,
                    assetClassificationId);
        }
    }

    private void removeAssetClassifications(final DomainService assetClassificationService,
                                            final List<String> assetClassificationIdsToRemove) {
        LOGGER.debug("Removing asset classifications.  List size: " + assetClassificationIdsToRemove.size());
        for (String assetClassificationId : assetClassificationIdsToRemove) {
            LOGGER.debug("Removing asset classification with ID: " + assetClassificationId);
            assetClassificationService.delete(assetClassificationId);
        }
    }

    /**
     * Takes the first match from the page returned for a null paging argument; an empty result
     * makes get(0) throw IndexOutOfBoundsException.
     */
    private JsonNode getSnmpAsset(final DomainService assetClassificationService){
        final Criteria criteria = Criteria.where(AssetClassificationProperties.PROGRAMMATIC_NAME)
                .is(SNMP_ASSETS_PROG_NAME);

        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());

        return assetClassificationService.getPage(null, filter).getContent().get(0);
    }

    /**
     * Returns the relationship record, not the parent classification, so the caller reads the
     * parent id from its sourceId. Null when the page is null or empty; with several matches only
     * the first is used.
     */
    private JsonNode getSnmpParent(final DomainService assetClassificationRelationshipService,
                                    final String snmpAssetId) {
        final Criteria assetCriteria = Criteria.where(AssetClassificationRelationshipProperties.ATTR_TARGET_ID)
                .is(snmpAssetId);
        final Filter assetFilter = new Filter();
        assetFilter.setQuery(assetCriteria.getCriteriaObject().toString());
        final Page<JsonNode> snmpParents = assetClassificationRelationshipService.getPage(null, assetFilter);
        if (!(snmpParents == null || snmpParents.getContent().isEmpty())) {
            return snmpParents.getContent().get(0);
        }
        return null;
    }

    /**
     * Deletes every link whose sourceId is the given classification id, detaching all detection
     * tasks from that node in one call.
     */
    private void removeFromClassificationDetectionRelationShips(
            final DomainService assetClassificationDetectionTaskRelationshipService,
            final String sourceId) {
        final Criteria criteria = Criteria.where(AssetClassificationDetectionTaskRelationshipProperties.ATTR_SOURCE_ID)
                .is(sourceId);
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());
        assetClassificationDetectionTaskRelationshipService.delete(filter);
    }

    /**
     * Deletes the detection tasks whose assigning-classification field equals the programmatic
     * name of the classification with this id; nothing happens when getById returns null.
     */
    private void removeFromDetectionTasks(final DomainService assetClassificationService,
                                          final DomainService detectionTaskService,
                                          final String assetId) {
        final JsonNode assetClassification = assetClassificationService.getById(assetId, null);
        if (assetClassification != null) {
            final String classificationName =
                    assetClassification.path(AssetClassificationProperties.PROGRAMMATIC_NAME).asText("");
            final Criteria criteria = Criteria.where(DetectionTaskProperties.ASSIGNING_CLASSIFICATION)
                    .is(classificationName);
            Filter filter = new Filter();
            filter.setQuery(criteria.getCriteriaObject().toString());
            detectionTaskService.delete(filter);
        }
    }

    /**
     * Collects the targetId of each relationship sourced at the given id and recurses into each
     * child to add its own targets, giving ids depth first. Example: links A→B, A→C, B→D return
     * [B, D, C] for A.
     */
    private List<String> findChildrenIds(final String id, final DomainService assetClassificationRelationshipService) {
        final List<String> childrenIds = new ArrayList<>();
        Criteria criteria = Criteria.where(AssetClassificationRelationshipProperties.ATTR_SOURCE_ID).is(id);
        Filter filter = new Filter();
        filter.setQuery(criteria.getCriteriaObject().toString());
        Page<JsonNode> rlnships = assetClassificationRelationshipService.getPage(null, filter);

        for (Iterator<JsonNode> iterator = rlnships.getContent().iterator(); iterator.hasNext(); ) {
            JsonNode rlnship = iterator.next();
            String childId = rlnship.path(AssetClassificationRelationshipProperties.ATTR_TARGET_ID).asText();
            LOGGER.debug("child asset id to remove :" + childId);
            childrenIds.add(childId);
            final Criteria childCriteria = Criteria.where(AssetClassificationRelationshipProperties.ATTR_SOURCE_ID).is(id);
            final Filter childFilter = new Filter();
            childFilter.setQuery(childCriteria.getCriteriaObject().toString());
            final Page<JsonNode> result = assetClassificationRelationshipService.getPage(null, childFilter);
            if (result.getContent().isEmpty()) {
                break;
            }
            // The recursive call for a child with no outgoing links returns an empty list, which
            // ends that branch.
            childrenIds.addAll(this.findChildrenIds(childId, assetClassificationRelationshipService));
        }
        return childrenIds;
    }

}
