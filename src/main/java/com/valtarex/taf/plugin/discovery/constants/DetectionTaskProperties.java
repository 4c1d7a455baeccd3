/*
 * Entity type name and field keys for detection task records; the private constructor prevents any
 * instantiation.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class DetectionTaskProperties {

	public static final String ENTITY_NAME = "DetectionTask";
	public static final String NAME="name";
	public static final String ASSIGNING_CLASSIFICATION="assigningClassificationProgrammaticName";

    private DetectionTaskProperties() { }
}
