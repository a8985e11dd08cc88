package com.welvera.osgi.fw.update.utils;

import java.util.Map;

/**
 * An object that can be posted as the properties of an event.
 */
public interface EventObject {

	Map<String, Object> getProperties();
}
