/*
 * Finds the DomainService that serves a given model type by querying the metadatadefinitions
 * service. It takes the first definition whose modelConfiguration.modelType equals the type. If
 * that definition is a model, a second query finds the service definition whose includes field
 * holds the encoded model id. The chosen definition's serviceConfiguration.path names the service
 * fetched from the factory. Each failed step (no definition, no service, empty path, nothing at
 * that path) throws a PluginMtpBusinessLogicException with its own message.
 */
package com.valtarex.taf.plugin.discovery.util;

import com.valtarex.mtp.commons.schema.MetaDataDefinitionEncoder;
import com.valtarex.mtp.core.generic.data.repository.Filter;
import com.valtarex.mtp.core.generic.service.DomainService;
import com.valtarex.mtp.core.generic.service.DomainServiceFactory;
import com.valtarex.taf.plugin.discovery.exception.PluginMtpBusinessLogicException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class DomainServiceUtil {
    private static final String META_DEFINITION_SERVICE = "metadatadefinitions";

    private MetaDataDefinitionEncoder encoder;

    @Autowired
    public DomainServiceUtil(MetaDataDefinitionEncoder encoder) {
        // The encoder is needed for the model-to-service lookup, so construction fails at once
        // without it.
        Assert.notNull(encoder);
        this.encoder = encoder;
    }

    public DomainService getDomainServiceByType(DomainServiceFactory factory, String type) {
        Filter filter = new Filter();
        ObjectNode query = new ObjectNode(JsonNodeFactory.instance);
        query.put("modelConfiguration.modelType", type);
        filter.setQuery(query.toString());
        // The projection limits each returned definition to the three fields read below, and it
        // stays on the filter when the query is replaced for the second lookup.
        filter.setPropertyNames(ProjectionUtil.includeFields("serviceConfiguration.path", "id", "definitionType"));

        Page<JsonNode> page = getMetaDefinitionService(factory).getPage(new PageRequest(0, 1), filter);

        if (!page.hasContent())
            throw new PluginMtpBusinessLogicException(MessageUtil.serviceErrorServiceNotExposedForType(type));

        JsonNode typeService = page.getContent().get(0);

        if ("model".equals(typeService.get("definitionType").asText())) {
            // MDD matched is a Model, so need to get the exposed service that implements
            // the model.
            ObjectNode findServiceFromModelQuery = new ObjectNode(JsonNodeFactory.instance);
            findServiceFromModelQuery.put("definitionType", "service");
            // The includes field is matched against the encoded form of the model definition's id,
            // not its raw text.
            findServiceFromModelQuery.put("includes", encoder.encode(typeService.get("id").asText()));
            filter.setQuery(findServiceFromModelQuery.toString());

            page = getMetaDefinitionService(factory).getPage(new PageRequest(0, 1), filter);
            if (!page.hasContent())
                throw new PluginMtpBusinessLogicException(MessageUtil.serviceErrorServiceNotExposedForType(type));
            typeService = page.getContent().get(0);
        }

        // path() returns a missing node instead of null when either level is absent, and that
        // node's text is empty. A definition without a path therefore reaches the empty check
        // below instead of throwing here.
        String path = typeService.path("serviceConfiguration").path("path").asText();
        
        if (StringUtils.isEmpty(path))
            throw new PluginMtpBusinessLogicException(MessageUtil.serviceErrorServiceDoesNotHavePath(type));
        
        DomainService typeDomainService = factory.get(path);

        if (typeDomainService == null)
            throw new PluginMtpBusinessLogicException(MessageUtil.serviceErrorUnableToGetDomainServiceForPath(path));

        return typeDomainService;
    }

    private DomainService getMetaDefinitionService(DomainServiceFactory factory) {
        return factory.get(META_DEFINITION_SERVICE);
    }
}
