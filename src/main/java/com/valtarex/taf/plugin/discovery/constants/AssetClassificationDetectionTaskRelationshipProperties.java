/*
 * Field keys for records linking an asset classification (sourceId) to a detection task (targetId)
 * with a priority.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class AssetClassificationDetectionTaskRelationshipProperties {
	public static final String ATTR_SOURCE_ID="sourceId";
	public static final String ATTR_TARGET_ID="targetId";
	public static final String PRIORITY = "priority";
    protected AssetClassificationDetectionTaskRelationshipProperties() { }
}
