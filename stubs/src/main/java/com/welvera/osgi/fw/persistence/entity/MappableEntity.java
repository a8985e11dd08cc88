/*
 * Stand-in for the device platform, which no registry serves: an entity that its persistence service
 * stores as a map under a node name of a configurable type.
 */
package com.welvera.osgi.fw.persistence.entity;

import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

public interface MappableEntity {

	Map<String, Object> toMap();

	void fromMap(Map<String, Object> properties) throws PersistenceException;

	String getNodeName();

	String getConfigurable();
}
