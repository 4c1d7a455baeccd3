// Stand-in for the host platform's API: only the members that the plugin calls.
package com.valtarex.mtp.core.generic.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtarex.mtp.core.generic.data.repository.Filter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * One in-memory collection of JSON documents, each with a text _id. The filter's query is applied
 * for real: field equality, dotted paths, $and of sub-queries, and array fields that match when
 * one of their elements equals the value.
 */
public class DomainService {

    private static final String OBJECT_ID = "_id";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final List<JsonNode> documents = new ArrayList<>();

    /**
     * Starts with copies of the given documents, kept with the _id they hold.
     */
    public DomainService(Iterable<JsonNode> documents) {
        documents.forEach(document -> this.documents.add(document.deepCopy()));
    }

    /**
     * A null pageable gives all matches in one page; otherwise that page of the matches, with
     * their total.
     */
    public Page<JsonNode> getPage(Pageable pageable, Filter filter) {
        List<JsonNode> matches = find(filter);
        if (pageable == null) {
            return new PageImpl<>(matches);
        }
        int from = Math.min(pageable.getOffset(), matches.size());
        int to = Math.min(from + pageable.getPageSize(), matches.size());
        return new PageImpl<>(matches.subList(from, to), pageable, matches.size());
    }

    /**
     * Stores a copy of document with a new _id and returns that copy.
     */
    public JsonNode create(JsonNode document) {
        ObjectNode stored = (ObjectNode) document.deepCopy();
        stored.put(OBJECT_ID, UUID.randomUUID().toString());
        documents.add(stored);
        return stored.deepCopy();
    }

    /**
     * Returns the document with that _id, or null. The stand-in ignores propertyNames.
     */
    public JsonNode getById(String id, String propertyNames) {
        return documents.stream().filter(document -> id.equals(document.path(OBJECT_ID).asText()))
                .map(document -> document.<JsonNode>deepCopy()).findFirst().orElse(null);
    }

    public void delete(String id) {
        documents.removeIf(document -> id.equals(document.path(OBJECT_ID).asText()));
    }

    /**
     * Deletes every document that the filter's query matches.
     */
    public void delete(Filter filter) {
        JsonNode query = parse(filter.getQuery());
        documents.removeIf(document -> matches(document, query));
    }

    private List<JsonNode> find(Filter filter) {
        JsonNode query = parse(filter.getQuery());
        return documents.stream().filter(document -> matches(document, query))
                .map(document -> document.<JsonNode>deepCopy()).collect(Collectors.toList());
    }

    private static JsonNode parse(String query) {
        try {
            return MAPPER.readTree(query);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean matches(JsonNode document, JsonNode query) {
        for (Iterator<Map.Entry<String, JsonNode>> fields = query.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            if ("$and".equals(field.getKey())) {
                for (JsonNode subQuery : field.getValue()) {
                    if (!matches(document, subQuery)) {
                        return false;
                    }
                }
            } else if (!valueMatches(document.at("/" + field.getKey().replace('.', '/')), field.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean valueMatches(JsonNode value, JsonNode expected) {
        if (value.equals(expected)) {
            return true;
        }
        if (value.isArray()) {
            for (JsonNode element : value) {
                if (element.equals(expected)) {
                    return true;
                }
            }
        }
        return false;
    }
}
