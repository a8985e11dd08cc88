/*
 * Stand-in for the device platform, which no registry serves: its persistence service.
 */
package com.welvera.osgi.fw.persistence.service;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.util.Map;

public interface PersistenceService {

	/**
	 * @return the stored properties of the node, keyed by the node name; empty when none is stored
	 */
	Map<String, Map<String, Object>> getEntity(String configurable, String node) throws PersistenceException;

	void addOrUpdateEntity(MappableEntity entity) throws PersistenceException;
}
