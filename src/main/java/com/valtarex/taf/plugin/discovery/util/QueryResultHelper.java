/*
 * Reads every page of a DomainService query by following each page's nextPageable until hasNext is
 * false. Each loop starts from an empty placeholder page, so the first request goes through the
 * same call as later ones. forEach feeds each row to a consumer, stream joins all pages into one
 * stream and noneMatch stops early. findFirst reads a single row.
 */
package com.valtarex.taf.plugin.discovery.util;

import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.collect.Lists;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;

public class QueryResultHelper {

    private QueryResultHelper() {
        
    }
    
    public static void forEach(DomainService domainService, Filter filter, Consumer<JsonNode> consumer) {
        Page<JsonNode> page = new PageImpl<>(Lists.newArrayListWithCapacity(0));
        do {
            page = domainService.getPage(page.nextPageable(), filter);
            page.getContent().forEach(consumer);
        } while (page.hasNext());
    }
    
    /**
     * All pages are fetched inside the loop before the stream is returned; only the joining waits
     * for the caller's terminal operation.
     */
    public static Stream<JsonNode> stream(DomainService domainService, Filter filter) {
        Page<JsonNode> page = new PageImpl<>(Lists.newArrayListWithCapacity(0));
        Stream<JsonNode> result = Stream.empty();
        do {
            page = domainService.getPage(page.nextPageable(), filter);
            result = Stream.concat(result, StreamSupport.stream(page.spliterator(), false));
        } while (page.hasNext());
        return result;
    }
    
    public static Optional<JsonNode> findFirst(DomainService domainService, Filter filter) {
        // Requests page 0 of size 1, so the result is empty only when nothing matches the filter.
        Page<JsonNode> page = domainService.getPage(new PageRequest(0,1), filter);
        return StreamSupport.stream(page.spliterator(), false).findFirst();
    }
    
    public static boolean noneMatch(DomainService domainService, Filter filter, Predicate<JsonNode> predicate) {
        Page<JsonNode> page = new PageImpl<>(Lists.newArrayListWithCapacity(0));
        boolean noneMatch = true;
        do {
            page = domainService.getPage(page.nextPageable(), filter);
            noneMatch = StreamSupport.stream(page.spliterator(), false).noneMatch(predicate);
        } while (page.hasNext() && noneMatch);
        return noneMatch;
    }
}
