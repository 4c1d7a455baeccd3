package com.valtarex.taf.plugin.discovery.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class QueryHelpersTest {

    private static Filter filter(String query) {
        Filter filter = new Filter();
        filter.setQuery(query);
        return filter;
    }

    @Test
    void queryResultHelperGoesOverAllMatchesOfTheService() {
        DomainService service = new DomainService(Arrays.asList(
                JsonUtil.createObjectNode().put("name", "a").put("kind", "x"),
                JsonUtil.createObjectNode().put("name", "b").put("kind", "y"),
                JsonUtil.createObjectNode().put("name", "c").put("kind", "x")));
        // kindX matches a and c; none matches no document, which tests the empty case.
        Filter kindX = filter("{\"kind\":\"x\"}");
        Filter none = filter("{\"kind\":\"z\"}");

        List<String> names = new ArrayList<>();
        QueryResultHelper.forEach(service, kindX, node -> names.add(node.get("name").asText()));
        assertEquals(Arrays.asList("a", "c"), names);
        // stream must give the same matches in the same order as forEach.
        assertEquals(names, QueryResultHelper.stream(service, kindX).map(node -> node.get("name").asText())
                .collect(Collectors.toList()));
        assertEquals("a", QueryResultHelper.findFirst(service, kindX).get().get("name").asText());
        assertFalse(QueryResultHelper.findFirst(service, none).isPresent());
        // False because c is among the matches, even though a does not satisfy the predicate.
        assertFalse(QueryResultHelper.noneMatch(service, kindX, node -> "c".equals(node.get("name").asText())));
        // With no matches, noneMatch is true even for a predicate that accepts everything.
        assertTrue(QueryResultHelper.noneMatch(service, none, node -> true));
    }

    @Test
    void projectionUtilMarksFieldsToIncludeOrExclude() {
        // Each field maps to 1 for include and 0 for exclude, in the order given; a null array
        // yields an empty object.
        assertEquals("{\"serviceConfiguration.path\":1,\"id\":1}", ProjectionUtil.includeFields("serviceConfiguration.path", "id"));
        assertEquals("{\"id\":0}", ProjectionUtil.excludeFields("id"));
        assertEquals("{}", ProjectionUtil.includeFields((String[]) null));
    }

    @Test
    void lazyObjectComputesItsValueOnlyWhenPrinted() {
        AtomicInteger calls = new AtomicInteger();
        LazyObject<JsonNode> lazy = LazyObject.createLazyObject(() -> {
            calls.incrementAndGet();
            return JsonUtil.createObjectNode().put("id", "1");
        });
        // The counter shows the supplier has not run at creation, and runs exactly once when
        // toString first needs the value.
        assertEquals(0, calls.get());
        assertEquals("{\"id\":\"1\"}", lazy.toString());
        assertEquals(1, calls.get());
    }
}
