/*
 * Keys read from each classification-tree resource node; name and programmaticName also serve as
 * stored classification field names.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class ClassificationTreeProperties {
	public static final String NAME="name";
	public static final String PROGRAMMATIC_NAME="programmaticName";
	public static final String PARENT = "parent";
    protected ClassificationTreeProperties() { }
}
