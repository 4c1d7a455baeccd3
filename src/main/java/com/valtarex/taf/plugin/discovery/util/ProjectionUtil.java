/*
 * Builds projection documents as JSON strings, where includeFields maps each name to 1 and
 * excludeFields maps each name to 0. For example, includeFields("id", "path") gives
 * {"id":1,"path":1}. A null or empty argument list gives {}, and a repeated name appears once
 * because put replaces the earlier entry.
 */
package com.valtarex.taf.plugin.discovery.util;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

public final class ProjectionUtil {

	  private ProjectionUtil() {
	        // this class should be never instantiated because all its methods are static
	    }
	  public static String includeFields(String... fieldsToInclude) {
	        ObjectNode object = new ObjectNode(JsonNodeFactory.instance);

	        if (fieldsToInclude != null) {
	            for (int i = 0; i < fieldsToInclude.length; i++) {
	                object.put(fieldsToInclude[i], 1);
	            }
	        }

	        return object.toString();
	    }

	    public static String excludeFields(String... fieldsToExclude) {
	        ObjectNode object = new ObjectNode(JsonNodeFactory.instance);

	        if (fieldsToExclude != null) {
	            for (int i = 0; i < fieldsToExclude.length; i++) {
	                object.put(fieldsToExclude[i], 0);
	            }
	        }

	        return object.toString();
	    }
}
