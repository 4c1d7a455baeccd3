/*
 * Lowercase keys read from each detection-task mapping entry: the classification node, the task
 * and its priority.
 */
package com.valtarex.taf.plugin.discovery.constants;

public class DetectionTaskMappingsProperties {
	
	public static final String NODE_NAME="nodename";
	public static final String DETECTION_TASK_NAME = "detectiontaskname";
	public static final String PRIORITY = "priority";
    protected DetectionTaskMappingsProperties() { }
   
}
