/*
 * Entry-added hook that logs each added entry between two separator lines and returns the same
 * JsonNode unchanged, so it observes additions without altering them.
 */
package com.valtarex.taf.plugin.discovery.handlers;

import com.valtarex.mtp.core.generic.handlers.OnEntryAdded;
import com.fasterxml.jackson.databind.JsonNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveredAssetGridListener implements OnEntryAdded {
	 private static final Logger LOGGER = LoggerFactory.getLogger(DiscoveredAssetGridListener.class);


	@Override
	public JsonNode onEntryAdded(JsonNode object) {
		
		LOGGER.info("--------------------------");
		LOGGER.info("Entry was added:" + object);

		LOGGER.info("--------------------------");
		return object;
		
	}

}
