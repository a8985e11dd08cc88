/*
 * Holds the persisted update mode and converts it to and from the map form the persistence service
 * stores under node UpdateAdmin of type PlatformConfiguration. toMap writes the mode's integer
 * value and fromMap reads it back. UpdateAdminImpl uses them through saveToPersistence and
 * initFromPersistence.
 */
package com.welvera.osgi.fw.update.impl;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;
import com.welvera.osgi.fw.update.UpdateMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Update node configuration to be saved in a configuration file/service
 */
public class UpdateConfiguration implements MappableEntity {

	/** Configuration constants */
	/**
	 * The configurable type
	 */
	public static final String CONFIGURABLE_TYPE = "PlatformConfiguration";
	/**
	 * The configuration node name
	 */
	public static final String CONFIGURATION_NODE = "UpdateAdmin";
	/**
	 * The property update mode name
	 */
	public static final String PROP_UPDATE_MODE = "UpdateMode";

	/** Default values */
	public static final UpdateMode PROP_UPDATE_MODE_DEFAULT_VALUE = UpdateMode.AUTOMATIC;

	/** Configuration fields */
	private UpdateMode updateMode = UpdateMode.AUTOMATIC;

	public UpdateConfiguration() {

	}

	public UpdateConfiguration(UpdateMode updateMode) {
		this();
		this.updateMode = updateMode;
	}

	@Override
	public Map<String, Object> toMap() {

		final Map<String, Object> properties = new HashMap<>();
		// Stores the integer value rather than the enum, so fromMap must map the same integers
		// back through UpdateMode.getEnum.
		properties.put(PROP_UPDATE_MODE, this.updateMode.getIntValue());
		return properties;
	}

	@Override
	public String getNodeName() {

		return CONFIGURATION_NODE;
	}

	@Override
	public String getConfigurable() {

		return CONFIGURABLE_TYPE;
	}

	@Override
	public void fromMap(Map<String, Object> properties) throws PersistenceException {
		// A null map, a missing key or a non-Integer value leaves the mode unchanged, AUTOMATIC on
		// a fresh instance; for example, a value stored as a Long is ignored.
		if(properties != null && properties.containsKey(PROP_UPDATE_MODE)) {
			Object uptMode= properties.get(PROP_UPDATE_MODE);
			if(uptMode instanceof Integer) {
				this.updateMode = UpdateMode.getEnum((Integer) uptMode);
			}
		}
	}
	/**
	 * @return the updateMode
	 */
	public UpdateMode getUpdateMode() {
		return this.updateMode;
	}

	/**
	 * @param updateMode
	 *            the updateMode to set
	 */
	public void setUpdateMode(UpdateMode updateMode) {
		this.updateMode = updateMode;
	}

}
