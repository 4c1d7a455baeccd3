/*
 * Drives the discovery plugin's three handlers through a Spring context started over an in-memory
 * copy of the example host store, then checks the stored classification tree, its parent
 * relationships and the detection-task links. Each test instance builds its own store in a field
 * initializer, and start creates the context lazily, so a test can change the store before any
 * handler runs. Assertions read the store back through names and edges, which show classifications
 * by programmatic name so the random ids given on create never appear in expected values.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.valtarex.mtp.host.PluginHost.all;

import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.host.PluginHost;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Runs the plugin's handlers as the host does: a Spring context from PluginConfiguration over the
 * example host's store, with the shipped seed data.
 */
public class PluginJobsTest {

    private static final String CLASSIFICATIONS = "assetclassifications";
    private static final String LINKS = "classificationdetectionrelationships";
    /**
     * Written in the form edges produces, so a classification name, a task id and a priority: for
     * example snmpAssets linked to task-snmp with priority 1 reads "snmpAssets>task-snmp:1".
     */
    private static final Set<String> SHIPPED_LINKS = set("snmpAssets>task-snmp:1", "routers>task-snmp-router:2",
            "printers>task-snmp-printer:2");

    /**
     * JUnit builds a new instance for each test method, so every test starts from the store file's
     * content and changes made by one test do not reach another.
     */
    private final Map<String, DomainService> services = hostStore();
    /**
     * Stays null in a test that never calls start, which is why closeContext checks it.
     */
    private AnnotationConfigApplicationContext context;

    /**
     * The example host's store file, one in-memory service a path.
     */
    public static Map<String, DomainService> hostStore() {
        try {
            // A relative path is resolved against the working directory, so the tests must run
            // from the directory that holds stubs.
            return PluginHost.readStore(new File("stubs/host-store.json"));
        } catch (IOException e) {
            // The checked exception is wrapped so hostStore can be called from field initializers,
            // here and in DomainServiceUtilTest.
            throw new UncheckedIOException(e);
        }
    }

    @AfterEach
    void closeContext() {
        if (context != null) {
            context.close();
        }
    }

    @Test
    void initializationSeedsTheTreeItsRelationshipsAndLinksOnce() {
        init();
        Map<String, String> names = names();
        // routers is listed before its parent networkDevices, so it is created after it.
        assertEquals(Arrays.asList("assets", "snmpAssets", "networkDevices", "printers", "routers"),
                new ArrayList<>(names.values()));
        assertEquals(set("assets>snmpAssets", "snmpAssets>networkDevices", "snmpAssets>printers",
                "networkDevices>routers"), edges("assetclassificationrelationships", names));
        assertEquals(SHIPPED_LINKS, edges(LINKS, names));

        // The second run must leave every service's documents unchanged. The text dump is compared
        // rather than edges, because edges collects into a set and would hide a link that had been
        // created twice.
        String seeded = dump();
        init();
        assertEquals(seeded, dump());
    }

    @Test
    void upgradeReplacesTheSnmpSubtreeAndDropsItsParentsLinks() {
        init();
        Set<String> oldIds = new HashSet<>(names().keySet());
        // The root is taken out because the assertion after the upgrade only requires the nodes
        // below it to have new ids.
        oldIds.remove("classification-assets");
        // A link from the root that the seed data does not ship; the edges check after the upgrade
        // requires it to be gone.
        services.get(LINKS).create(JsonUtil.createObjectNode().put("sourceId", "classification-assets")
                .put("targetId", "task-snmp").put("priority", 5));

        context.getBean("discoverySupportUpgraderHandler", DiscoverySupportUpgraderHandler.class)
                .onExecuteModification(JsonUtil.createObjectNode());

        Map<String, String> names = names();
        // Five classifications means the replaced subtree was not added alongside the old one.
        assertEquals(5, names.size());
        assertTrue(Collections.disjoint(oldIds, names.keySet()));
        assertEquals(SHIPPED_LINKS, edges(LINKS, names));
        assertTrue(edges("assetclassificationrelationships", names).contains("networkDevices>routers"));
    }

    @Test
    void gridListenerReturnsTheEntryItWasGiven() {
        // Only the context is needed here; the listener is called without seeding the store first.
        start();
        JsonNode entry = JsonUtil.createObjectNode().put("name", "printer-7");
        // assertSame requires the very instance passed in, not a copy that merely looks equal.
        assertSame(entry, context.getBean("discoveredAssetGridListener", DiscoveredAssetGridListener.class)
                .onEntryAdded(entry));
    }

    @Test
    // A node left waiting for a parent that never comes would loop for ever.
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void nodeWhoseParentIsNeitherStoredNorListedIsSkippedWithItsChildrenAndTheirMappings() {
        // With the stored root removed, the seeded nodes have no parent to attach to, and the
        // assertions require that nothing at all is created: no classifications and no links.
        services.get(CLASSIFICATIONS).delete("classification-assets");
        init();
        assertTrue(all(services.get(CLASSIFICATIONS)).isEmpty());
        assertTrue(all(services.get(LINKS)).isEmpty());
    }

    @Test
    void mappingWithoutItsTaskIsSkippedAndAnExistingLinkKeepsItsPriority() {
        // Without this task, the routers mapping has nothing to link to, so the expected set below
        // has no routers entry.
        services.get("detectiontasks").delete("task-snmp-router");
        init();
        Map<String, String> names = names();
        String snmpAssetsId = names.entrySet().stream().filter(name -> "snmpAssets".equals(name.getValue()))
                .findFirst().get().getKey();
        Filter snmpAssetsLinks = new Filter();
        snmpAssetsLinks.setQuery("{\"sourceId\":\"" + snmpAssetsId + "\"}");
        // Replaces the links that the first init made for snmpAssets with a single link at
        // priority 9, which the second init must keep rather than reset to the shipped 1.
        services.get(LINKS).delete(snmpAssetsLinks);
        services.get(LINKS).create(JsonUtil.createObjectNode().put("sourceId", snmpAssetsId)
                .put("targetId", "task-snmp").put("priority", 9));

        init();
        // The names map from before the second init is reused, which relies on that init keeping
        // the existing classifications and their ids.
        assertEquals(set("snmpAssets>task-snmp:9", "printers>task-snmp-printer:2"), edges(LINKS, names));
    }

    private void start() {
        // Starts at most once per test, so init can be called twice against the same beans.
        if (context == null) {
            context = PluginHost.start(services);
        }
    }

    private void init() {
        start();
        context.getBean("discoverySupportInitializationHandler", DiscoverySupportInitializationHandler.class)
                .onPluginInitialization(JsonUtil.createObjectNode());
    }

    /** Programmatic names of the stored classifications by id, in store order. */
    private Map<String, String> names() {
        Map<String, String> names = new LinkedHashMap<>();
        // LinkedHashMap keeps the store's order, which the first test compares against the
        // expected creation order.
        all(services.get(CLASSIFICATIONS)).forEach(node -> names.put(node.get("_id").asText(),
                node.get("programmaticName").asText()));
        return names;
    }

    /** Each relationship as source>target[:priority], with classification ids shown by name. */
    private Set<String> edges(String path, Map<String, String> names) {
        // Task ids are not in names, so getOrDefault shows them as they stand. The priority is
        // appended only when the link has one, and the result is a set, so order does not matter.
        return all(services.get(path)).stream()
                .map(edge -> names.getOrDefault(edge.get("sourceId").asText(), edge.get("sourceId").asText()) + ">"
                        + names.getOrDefault(edge.get("targetId").asText(), edge.get("targetId").asText())
                        + (edge.has("priority") ? ":" + edge.get("priority") : ""))
                .collect(Collectors.toSet());
    }

    private String dump() {
        // readStore fills a LinkedHashMap, so the paths come out in the same order on every call
        // and two dumps can be compared as text.
        return services.entrySet().stream().map(service -> service.getKey() + all(service.getValue()))
                .collect(Collectors.joining());
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
