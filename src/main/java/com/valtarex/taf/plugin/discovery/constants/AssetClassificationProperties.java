/*
 * Entity type name used to look up the asset classification service, plus the field keys it is
 * queried by.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class AssetClassificationProperties {

	public static final String ENTITY_NAME = "AssetClassification";
	public static final String NAME="name";
	public static final String PROGRAMMATIC_NAME="programmaticName";
    protected AssetClassificationProperties() { }
}
