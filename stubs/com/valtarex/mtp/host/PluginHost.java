// Stand-in for the host platform: it does the host's part and no more. It serves the store file's
// paths, loads PluginConfiguration, fires the events named on the command line and prints the store.
package com.valtarex.mtp.host;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.valtarex.mtp.commons.json.JsonUtil;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.valtarex.mtp.core.generic.handlers.OnExecuteModification;
import com.valtarex.mtp.core.generic.handlers.OnPluginInitialization;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.discovery.config.PluginConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Usage: PluginHost STORE_FILE [init | upgrade | added=ENTRY_FILE]... The store file is a JSON
 * object whose fields are service paths, each an array of documents; the store is printed in the
 * same shape to standard output at the end.
 */
public final class PluginHost {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private PluginHost() {
    }

    /**
     * Serves each field of the store file as a service at that path, holding its documents.
     */
    public static Map<String, DomainService> readStore(File file) throws IOException {
        Map<String, DomainService> services = new LinkedHashMap<>();
        MAPPER.readTree(file).fields()
                .forEachRemaining(path -> services.put(path.getKey(), new DomainService(path.getValue())));
        return services;
    }

    public static List<JsonNode> all(DomainService service) {
        Filter filter = new Filter();
        filter.setQuery("{}");
        return service.getPage(null, filter).getContent();
    }

    /**
     * Loads PluginConfiguration into a context that already holds the factory of these services.
     */
    public static AnnotationConfigApplicationContext start(Map<String, DomainService> services) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("domainServiceFactory", new DomainServiceFactory(services));
        context.register(PluginConfiguration.class);
        context.refresh();
        return context;
    }

    public static void main(String[] args) throws IOException {
        Map<String, DomainService> services = readStore(new File(args[0]));

        try (AnnotationConfigApplicationContext context = start(services)) {
            for (int i = 1; i < args.length; i++) {
                if ("init".equals(args[i])) {
                    context.getBean("discoverySupportInitializationHandler", OnPluginInitialization.class)
                            .onPluginInitialization(JsonUtil.createObjectNode());
                } else if ("upgrade".equals(args[i])) {
                    context.getBean("discoverySupportUpgraderHandler", OnExecuteModification.class)
                            .onExecuteModification(JsonUtil.createObjectNode());
                } else if (args[i].startsWith("added=")) {
                    JsonNode entry = MAPPER.readTree(new File(args[i].substring("added=".length())));
                    System.err.println("onEntryAdded returned: "
                            + context.getBean("discoveredAssetGridListener", OnEntryAdded.class).onEntryAdded(entry));
                } else {
                    throw new IllegalArgumentException("Unknown event: " + args[i]);
                }
            }
        }

        ObjectNode store = MAPPER.createObjectNode();
        services.forEach((path, service) -> store.putArray(path).addAll(all(service)));
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(store));
    }
}
