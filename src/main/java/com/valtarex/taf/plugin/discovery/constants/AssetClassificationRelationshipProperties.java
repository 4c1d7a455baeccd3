/*
 * Entity type name and field keys for parent-child links between asset classifications; the
 * handlers store the parent record's id in sourceId and the child's id in targetId.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class AssetClassificationRelationshipProperties {

	public static final String ENTITY_NAME = "AssetClassificationRelationship";
	public static final String ATTR_SOURCE_ID="sourceId";
	public static final String ATTR_TARGET_ID="targetId";
    public static final String ATTR_HIERARCHY_NAME_ID="hierarchyNameId";
    public static final String ATTR_PARENT_IDS="parentIds";
	

	protected AssetClassificationRelationshipProperties() { }
}
