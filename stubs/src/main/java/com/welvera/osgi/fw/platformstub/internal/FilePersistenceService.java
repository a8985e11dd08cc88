/*
 * Stand-in for the device platform, which no registry serves: a persistence service that keeps its
 * entities in one file of Java-serialized maps, so that the value types survive a restart.
 */
package com.welvera.osgi.fw.platformstub.internal;

import com.welvera.osgi.fw.persistence.entity.MappableEntity;
import com.welvera.osgi.fw.persistence.service.PersistenceService;
import com.welvera.osgi.fw.persistence.service.exception.PersistenceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FilePersistenceService implements PersistenceService {

	private final File file;

	public FilePersistenceService(File file) {
		this.file = file;
	}

	@Override
	public synchronized Map<String, Map<String, Object>> getEntity(String configurable, String node) throws PersistenceException {
		Map<String, Object> properties = read().getOrDefault(configurable, new HashMap<>()).get(node);
		return properties == null ? new HashMap<>() : Collections.singletonMap(node, properties);
	}

	@Override
	public synchronized void addOrUpdateEntity(MappableEntity entity) throws PersistenceException {
		HashMap<String, HashMap<String, Map<String, Object>>> entities = read();
		entities.computeIfAbsent(entity.getConfigurable(), configurable -> new HashMap<>())
				.put(entity.getNodeName(), new HashMap<>(entity.toMap()));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(this.file))) {
			out.writeObject(entities);
		} catch (IOException e) {
			throw new PersistenceException("Cannot write " + this.file, e);
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, HashMap<String, Map<String, Object>>> read() throws PersistenceException {
		if (!this.file.exists()) {
			return new HashMap<>();
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(this.file))) {
			return (HashMap<String, HashMap<String, Map<String, Object>>>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new PersistenceException("Cannot read " + this.file, e);
		}
	}
}
