/*
 * Static helpers over the DomainService API that look up relationships, look up single ids, read
 * every page of a filter and build small JSON nodes. A relationship is a document with sourceId
 * and targetId fields, the shape buildRelationship produces. getRelationshipsById queries
 * relationships by one of these fields and loads the object named by the other. Property lookups
 * read only one row through getFirstItemIdOnServiceByFilter, while getAllEntitiesInService walks
 * every page. Services are resolved by name from the factory on each call, so no state is kept
 * between calls.
 */
package com.valtarex.taf.plugin.discovery.util;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Date;
import java.util.List;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

public class DiscoveryDatabaseUtility {

    /**
     * These field names are used both in relationship queries and in the documents built by
     * buildRelationship, and each is the inverse of the other.
     */
    public static final String TARGET_DIRECTION = "targetId";
    public static final String SOURCE_DIRECTION = "sourceId";
    private static final String OBJECT_ID = "_id";
    /**
     * Rows requested per page by getAllEntitiesInService; a page shorter than this ends its loop.
     */
    private static final int PAGE_SIZE = 1000;
    private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveryDatabaseUtility.class);

    private DiscoveryDatabaseUtility() {
        // this class should be never instantiated because all its methods are static
    }

    public static ArrayNode getRelationshipsByObject(JsonNode object, String objectRelationshipDirection, String relationshipServiceName, String otherSideObjectServiceName,
            DomainServiceFactory domainServiceFactory) {
        // The object must carry an _id field, and its text form is the id matched against the
        // direction field.
        String objectId = object.get(OBJECT_ID).asText();
        return getRelationshipsById(objectId, objectRelationshipDirection, relationshipServiceName, otherSideObjectServiceName, domainServiceFactory);
    }

    public static ArrayNode getRelationshipsById(String objectId, String objectRelationshipDirection, String relationshipServiceName, String otherSideObjectServiceName,
            DomainServiceFactory domainServiceFactory) {
        DomainService otherSideObjectService = domainServiceFactory.get(otherSideObjectServiceName);
        Filter filter = new Filter();
        ObjectNode query = JsonNodeFactory.instance.objectNode();
        // Example: direction sourceId and id A give the query {"sourceId":"A"}, which matches
        // every relationship that starts at A.
        query.put(objectRelationshipDirection, objectId);
        filter.setQuery(query.toString());
        
        String inverseRelationshipDirection = null;
        
        // Only sourceId and targetId have an inverse here; the inverse names the field that holds
        // the id of the object on the other side.
        if (SOURCE_DIRECTION.equals(objectRelationshipDirection)) {
            inverseRelationshipDirection = TARGET_DIRECTION;
        } else if (TARGET_DIRECTION.equals(objectRelationshipDirection)) {
            inverseRelationshipDirection = SOURCE_DIRECTION;
        }
        
        ArrayNode otherSideObjects = JsonNodeFactory.instance.arrayNode();
        ArrayNode relationships = getAllEntitiesInService(filter, relationshipServiceName, domainServiceFactory);

        // For a relationship {sourceId:A, targetId:B} found from A, B is loaded from the
        // other-side service. Ids that load as null are skipped, so the result can be shorter than
        // the number of relationships.
        for (JsonNode relationship : relationships) {
            String otherSideObjectId = relationship.get(inverseRelationshipDirection).asText();
            JsonNode otherSideObject = otherSideObjectService.getById(otherSideObjectId, null);
            if (otherSideObject != null) {
                otherSideObjects.add(otherSideObject);
            }
        }

        return otherSideObjects;
    }

    /**
     * Builds an exact-match query on one property and returns the _id of the first match, or null
     * when there is none.
     */
    public static String getIdInFindOnebyProperty(String propertyName, String propertyValue, String serviceName, DomainServiceFactory domainServiceFactory) {
        ObjectNode query = JsonNodeFactory.instance.objectNode();
        query.put(propertyName, propertyValue);
        Filter filter = new Filter();
        filter.setQuery(query.toString());
        LOGGER.debug("Filter: {}  to find object by service: {}", filter.getQuery(), serviceName);
        return getFirstItemIdOnServiceByFilter(filter, serviceName, domainServiceFactory);
    }

    public static String getFirstItemIdOnServiceByFilter(Filter filter, String serviceName, DomainServiceFactory domainServiceFactory) {
        DomainService domainService = domainServiceFactory.get(serviceName);
        // Reads page 0 with size 1, so only the first match under the filter counts.
        Page<JsonNode> page = domainService.getPage(new PageRequest(0, 1), filter);
        List<JsonNode> collection = page.getContent();
        LOGGER.debug("Collection content: {}", collection);
        if (collection.isEmpty()) {
            return null;
        }
        return collection.get(0).get(OBJECT_ID).asText();
    }

    public static String getUTCDateTimeAsString(Date time) {
        // Prints ISO 8601 with milliseconds in UTC; for example, epoch 0 prints as
        // 1970-01-01T00:00:00.000Z.
        DateTimeFormatter fmt = ISODateTimeFormat.dateTime().withZoneUTC();
        return fmt.print(time.getTime());
    }

    /**
     * Retrieves all the entities in a service, using pagination and filter options.
     * 
     * @param filter
     *                   to restrict/filter results
     * @param serviceName
     *                   on which the pagination runs over
     * @param domainServiceFactory
     *                   a mtp domain service factory
     * @return all entities in the service
     */
    public static ArrayNode getAllEntitiesInService(Filter filter, String serviceName, DomainServiceFactory domainServiceFactory) {
        ArrayNode results = JsonNodeFactory.instance.arrayNode();
        DomainService service = domainServiceFactory.get(serviceName);
        Page<JsonNode> page;
        int pageCount = 0;
        // Fetches pages 0, 1, 2 and so on until one holds fewer than PAGE_SIZE rows. Example: 2500
        // matches come back as 1000, 1000 and 500 in three requests, and exactly 2000 matches need
        // a third request that returns an empty page.
        do {
            page = service.getPage(new PageRequest(pageCount, PAGE_SIZE), filter);
            for (JsonNode entity : page) {
                results.add(entity);
            }
            pageCount++;
        } while (page.getNumberOfElements() >= PAGE_SIZE);
        return results;
    }

    /**
     * Produces the {sourceId, targetId} shape that getRelationshipsById reads back.
     */
    public static JsonNode buildRelationship(String sourceId, String targetId) {
        ObjectNode relationship = JsonNodeFactory.instance.objectNode();
        relationship.set(SOURCE_DIRECTION, new TextNode(sourceId));
        relationship.set(TARGET_DIRECTION, new TextNode(targetId));
        return relationship;
    }

    public static JsonNode createClassificationNode(String name, String programmaticName) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        node.set("name", new TextNode(name));
        node.set("programmaticName", new TextNode(programmaticName));
        return node;
    }
}
