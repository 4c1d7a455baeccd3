package com.valtarex.taf.plugin.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DiscoveryDatabaseUtilityTest {

    private final Map<String, DomainService> services = new HashMap<>();
    private final DomainServiceFactory factory = new DomainServiceFactory(services);

    private DomainService service(String path) {
        // The first call for a path adds an empty service; later calls return that same service.
        return services.computeIfAbsent(path, p -> new DomainService(Collections.<JsonNode>emptyList()));
    }

    @Test
    void findsTheObjectsOnTheOtherSideOfRelationshipsInBothDirections() {
        JsonNode router = service("objects").create(DiscoveryDatabaseUtility.createClassificationNode("Router", "router"));
        JsonNode task = service("objects").create(DiscoveryDatabaseUtility.createClassificationNode("Task", "task"));
        String routerId = router.get("_id").asText();
        String taskId = task.get("_id").asText();
        service("relationships").create(DiscoveryDatabaseUtility.buildRelationship(routerId, taskId));
        // The target "deleted" has no object, and the expected results list only the task, so a
        // relationship whose other end is missing is left out.
        service("relationships").create(DiscoveryDatabaseUtility.buildRelationship(routerId, "deleted"));

        // Going from the router as source gives the objects on the target side; the next assertion
        // goes the other way, from the task's id as target back to the router. Both results are
        // compared as one-element lists.
        assertEquals("[" + task + "]", DiscoveryDatabaseUtility.getRelationshipsByObject(router,
                DiscoveryDatabaseUtility.SOURCE_DIRECTION, "relationships", "objects", factory).toString());
        assertEquals("[" + router + "]", DiscoveryDatabaseUtility.getRelationshipsById(taskId,
                DiscoveryDatabaseUtility.TARGET_DIRECTION, "relationships", "objects", factory).toString());
    }

    @Test
    void givesTheIdOfTheFirstMatchOrNull() {
        String first = service("objects").create(DiscoveryDatabaseUtility.createClassificationNode("A", "same")).get("_id").asText();
        // Both objects share the programmatic name, so the lookup must return the one created
        // first.
        service("objects").create(DiscoveryDatabaseUtility.createClassificationNode("B", "same"));

        assertEquals(first, DiscoveryDatabaseUtility.getIdInFindOnebyProperty("programmaticName", "same", "objects", factory));
        assertNull(DiscoveryDatabaseUtility.getIdInFindOnebyProperty("programmaticName", "other", "objects", factory));
    }

    @Test
    void readsAllEntitiesAcrossPagesOfAThousand() {
        // 2500 spans three pages of a thousand (1000, 1000 and 500), so the count is only right if
        // every page is read.
        for (int i = 0; i < 2500; i++) {
            service("many").create(DiscoveryDatabaseUtility.createClassificationNode("n" + i, "n"));
        }
        Filter filter = new Filter();
        filter.setQuery("{\"programmaticName\":\"n\"}");
        assertEquals(2500, DiscoveryDatabaseUtility.getAllEntitiesInService(filter, "many", factory).size());
    }

    @Test
    void printsTheTimeInUtc() {
        // 97445006 ms is 86400000 (one day) plus 10800000 (3 h) plus 240000 (4 min) plus 5000 (5
        // s) plus 6 ms, printed with milliseconds and a Z suffix.
        assertEquals("1970-01-02T03:04:05.006Z", DiscoveryDatabaseUtility.getUTCDateTimeAsString(new Date(97445006L)));
    }
}
