/*
 * Checks that DomainServiceUtil finds a type's domain service from the metadata definitions in the
 * store, and that each way the lookup can fail throws PluginMtpBusinessLogicException under its
 * own message key. It reuses the example host store from PluginJobsTest, so a found service must
 * be the very instance held in that map.
 */
package com.valtarex.taf.plugin.discovery.util;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtarex.mtp.commons.schema.MetaDataDefinitionEncoder;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.discovery.exception.PluginMtpBusinessLogicException;
import com.valtarex.taf.plugin.discovery.handlers.PluginJobsTest;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DomainServiceUtilTest {

    private final Map<String, DomainService> services = PluginJobsTest.hostStore();
    private final DomainServiceFactory factory = new DomainServiceFactory(services);
    private final DomainServiceUtil util = new DomainServiceUtil(new MetaDataDefinitionEncoder());

    @Test
    void findsTheServiceByServiceDefinitionAndThroughTheServiceIncludingAModel() {
        assertSame(services.get("detectiontasks"), util.getDomainServiceByType(factory, "DetectionTask"));
        // The two types cover the two routes named by the test: a type with a service definition
        // of its own, and a type found through a service that includes its model.
        assertSame(services.get("assetclassifications"), util.getDomainServiceByType(factory, "AssetClassification"));
    }

    @Test
    void throwsWithTheMessageKeyWhenNoDefinitionPathOrServiceIsFound() throws IOException {
        // Single quotes keep the JSON below readable inside Java strings.
        ObjectMapper mapper = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
        DomainService definitions = services.get("metadatadefinitions");
        // Each definition fails at a different step: Orphan is a model with no service for it,
        // NoPath is a service with no path, and Unserved has a path at which the factory returns
        // no service.
        definitions.create(mapper.readTree("{'id':'orphan','definitionType':'model','modelConfiguration':{'modelType':'Orphan'}}"));
        definitions.create(mapper.readTree("{'definitionType':'service','modelConfiguration':{'modelType':'NoPath'}}"));
        definitions.create(mapper.readTree("{'definitionType':'service','modelConfiguration':{'modelType':'Unserved'},"
                + "'serviceConfiguration':{'path':'nowhere'}}"));

        // A type with no definition at all gets the same key as the orphan model.
        assertThrowsKey(MessageUtil.SERVICE_ERROR_SERVICE_NOT_EXPOSED_FOR_TYPE, "Unknown");
        assertThrowsKey(MessageUtil.SERVICE_ERROR_SERVICE_NOT_EXPOSED_FOR_TYPE, "Orphan");
        assertThrowsKey(MessageUtil.SERVICE_ERROR_SERVICE_DOES_NOT_HAVE_PATH, "NoPath");
        assertThrowsKey(MessageUtil.SERVICE_ERROR_UNABLE_TO_GET_DOMAIN_SERVICE_FOR_PATH, "Unserved");
    }

    private void assertThrowsKey(String key, String type) {
        PluginMtpBusinessLogicException e = assertThrows(PluginMtpBusinessLogicException.class,
                () -> util.getDomainServiceByType(factory, type));
        assertTrue(e.getMessage().startsWith(key + " "), e.getMessage());
    }
}
