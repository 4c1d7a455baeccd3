/*
 * Spring configuration that builds the plugin's handlers and the helpers they share. The encoder
 * bean feeds DomainServiceUtil. That util, the DomainServiceFactory taken from the application
 * context and the JSON ResourceLoader are then injected into both the initialization handler and
 * the upgrader handler, so both read the same resource data through the same services.
 */
package com.valtarex.taf.plugin.discovery.config;

import com.valtarex.mtp.commons.schema.MetaDataDefinitionEncoder;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.discovery.handlers.DiscoveredAssetGridListener;
import com.valtarex.taf.plugin.discovery.handlers.DiscoverySupportInitializationHandler;
import com.valtarex.taf.plugin.discovery.handlers.DiscoverySupportUpgraderHandler;
import com.valtarex.taf.plugin.discovery.handlers.JsonFileResourceLoader;
import com.valtarex.taf.plugin.discovery.handlers.ResourceLoader;
import com.valtarex.taf.plugin.discovery.util.DomainServiceUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PluginConfiguration {

    /**
     * Registered under an explicit name rather than the method name; the three dependencies are
     * resolved from the beans declared below and from the context.
     */
    @Bean(name = "discoverySupportInitializationHandler")
    @Autowired
    public DiscoverySupportInitializationHandler getDiscoverySupportInitializationHandler(
            DomainServiceFactory domainServiceFactory, DomainServiceUtil domainServiceUtil,
            ResourceLoader resourceLoader) {
        return new DiscoverySupportInitializationHandler(domainServiceFactory, domainServiceUtil, resourceLoader);
    }

    @Bean(name = "discoveredAssetGridListener")
    public DiscoveredAssetGridListener getDiscoveredAssetGridListener() {
        return new DiscoveredAssetGridListener();
    }

    /**
     * The util depends on the encoder bean, so it is wired from metaDataDefinitionEncoder() rather
     * than built with its own encoder.
     */
    @Bean
    @Autowired
    public DomainServiceUtil domainServiceUtil(MetaDataDefinitionEncoder metaDataDefinitionEncoder) {
        return new DomainServiceUtil(metaDataDefinitionEncoder);
    }

    @Bean
    public MetaDataDefinitionEncoder metaDataDefinitionEncoder() {
        return new MetaDataDefinitionEncoder();
    }

    /**
     * The single ResourceLoader in this context; both handlers read the classification tree and
     * detection-task mappings from it.
     */
    @Bean
    public ResourceLoader resourceLoader() {
        return new JsonFileResourceLoader();
    }

    /**
     * Also bean-named explicitly; it receives the same dependencies as the initialization handler
     * because it builds and runs one of its own.
     */
    @Bean(name = "discoverySupportUpgraderHandler")
    @Autowired
    public DiscoverySupportUpgraderHandler getDiscoverySupportUpgrader1_4_0_Handler(DomainServiceFactory domainServiceFactory,
                                                                                      DomainServiceUtil domainServiceUtil,
                                                                                      ResourceLoader resourceLoader) {
        return new DiscoverySupportUpgraderHandler(domainServiceFactory, domainServiceUtil, resourceLoader);
    }

}
