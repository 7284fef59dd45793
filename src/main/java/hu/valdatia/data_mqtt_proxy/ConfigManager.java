/*
 * Owns the proxy's configuration folder. On construction it parses `base_conf.json`, registers
 * every other file as a `TypeConfig` under both its id and its name, and then starts a thread that
 * watches the folder. That thread adds types for created files, drops types for deleted files and
 * reloads types for modified files. Lookups go through the `types` monitor, and an unknown id or
 * name returns the shared default config instead of null.
 */
package hu.valdatia.data_mqtt_proxy;

import com.fasterxml.jackson.core.JsonParseException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

public class ConfigManager implements Runnable {
	private static final String BASE_CONF_NAME = "base_conf.json";
	/**
	 * Returned for any id or name that has no loaded type; its buffer size is 1024 bytes.
	 */
	private static final DefaultTypeConfig DEFAULT_CONFIG = new DefaultTypeConfig(1024);
	
	private boolean running = true;
	
	private BaseConfig baseConfig;
	
	private final File folder;
	private final HashMap<Integer, TypeConfig> types = new HashMap<>();
	/**
	 * Must hold the same `TypeConfig` objects as `types`, keyed by name, so that removing an entry
	 * by id can also remove it by name.
	 */
	private HashMap<String, TypeConfig> typesByName = new HashMap<>();
	
	private WatchService watcher;
	private Path configRoot;
	
	public ConfigManager(String folder) throws JsonParseException, IOException {
		this.folder = new File(folder);
		
		if(!this.folder.exists()) {
			throw new FileNotFoundException("Base folder " + folder + " doesn't exist.");
		}
		if(!this.folder.isDirectory()) {
			throw new IllegalArgumentException("Base folder " + folder + " is not a folder.");
		}
		
		baseConfig = BaseConfig.parse(new File(this.folder, BASE_CONF_NAME).getAbsolutePath());
		
		// The constructor parses these files itself, before the watcher exists, so files that are
		// already present are loaded even though they raise no create event.
		for(File f : this.folder.listFiles()) {
			if(f.getName().equals(BASE_CONF_NAME)) {
				continue;
			}
			addType(f);
		}
		
		watcher = FileSystems.getDefault().newWatchService();
		configRoot = FileSystems.getDefault().getPath(folder);
        configRoot.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
        
        // The watch thread starts before the constructor returns, so folder changes can arrive
        // while the caller is still using the new object.
        new Thread(this).start();
	}
	
	private void addType(File file) {
		Logging.log.info("Found new type file " + file);
		try {
			TypeConfig type = TypeConfig.parse(file.getAbsolutePath());
			if(type == null) {
				Logging.log.warning("File " + file.getAbsolutePath() + " is not a valid configuration file.");
			}
			
			// When a second file reuses a loaded id or name, the first file's type stays and the
			// new one is only logged.
			if(types.containsKey(type.getTypeId()) || typesByName.containsKey(type.getTypeName())) {
				Logging.log.warning("Multiple files for id "+type.getTypeId()+" or name " + type.getTypeName());
			}
			else {
				types.put(type.getTypeId(), type);
				typesByName.put(type.getTypeName(), type);
				Logging.log.info("Type " + type.getTypeName() + " added.");
			}
		} catch(Exception e) {
			Logging.log.log(Level.SEVERE, "File " + file.getAbsolutePath() + " is not a valid configuration file.", e);
		}
	}
	
	public BaseConfig getBaseConfig() {
		return baseConfig;
	}
	
	/**
	 * Looks up a type by numeric id under the `types` lock and returns `DEFAULT_CONFIG` when the
	 * id is missing.
	 */
	public TypeConfig getConfig(int id) {
		TypeConfig ret = null;
		synchronized(types) {
			ret = types.get(id);
			
			if(ret == null) {
				return DEFAULT_CONFIG;
			}
		}
		return ret;
	}
	
	public TypeConfig getConfig(String name) {
		TypeConfig ret = null;
		synchronized(types) {
			ret = typesByName.get(name);
			
			if(ret == null) {
				return DEFAULT_CONFIG;
			}
		}
		return ret;
	}

	@Override
	public void run() {
		while(running) {
			try {
				Logging.log.info("Waiting for folder events...");
				// Blocks until the folder has events; an interrupt while waiting ends the thread
				// through the catch below.
				WatchKey key = watcher.take();
				for (WatchEvent<?> event: key.pollEvents()) {
	                Kind<?> kind = event.kind();
	 
	                // OVERFLOW means some events were lost, and it carries no file name to act on.
	                if (kind == StandardWatchEventKinds.OVERFLOW) {
	                    continue;
	                }
	 
	                @SuppressWarnings("unchecked")
	                WatchEvent<Path> ev = (WatchEvent<Path>) event;
	                Path fileName = ev.context();
	 
	                File file = configRoot.resolve(fileName).toFile();
	              
	                
	                if(kind == StandardWatchEventKinds.ENTRY_DELETE) {
	                	// A deleted file can no longer be read, so the type id is taken from its
	                	// file name.
	                	int typeId = TypeConfig.parseTypeId(file.getName());
	                	Logging.log.info("Type " + typeId + " deleted.");
	                	synchronized(types) {
		                	TypeConfig type = types.remove(typeId);
		                	if(type != null) {
		                		typesByName.remove(type.getTypeName());
		                	}
	                	}
	                }
	                else if(kind == StandardWatchEventKinds.ENTRY_CREATE) {
	                	Logging.log.info("Adding type from file " + file);
	                	addType(file);
	                }
	                else if(kind == StandardWatchEventKinds.ENTRY_MODIFY){
	                	int typeId = TypeConfig.parseTypeId(file.getName());
	                	Logging.log.info("Type " + typeId + " modified.");
	                	synchronized(types) {
		                	// A modification is handled as a removal followed by a fresh parse, so
		                	// a changed name or id replaces the old entry instead of being flagged
		                	// as a duplicate.
		                	TypeConfig type = types.remove(typeId);
		                	if(type != null) {
		                		typesByName.remove(type.getTypeName());
		                	}
	                	}
	                	addType(file);
	                }
	            }
				String confs = "";
				for(Integer i : types.keySet()) {
					if(confs.length() > 0) {
						confs = confs + ", ";
					}
					confs = confs + i + " - " + types.get(i).getTypeName();
				}
				Logging.log.info("Available configurations: " + confs);
				// Without `reset` the key would stop delivering events and the folder would no
				// longer be watched.
				key.reset();
			} catch (InterruptedException e) {
				Logging.log.info("Folder watch interrupted.");
				return;
			}
		}
		
	}

	/**
	 * Returns a copy, so callers can iterate over it while the watch thread changes the map.
	 */
	public Set<String> getTypeNames() {
		Set<String> ret = new HashSet<>();
		ret.addAll(typesByName.keySet());
		return ret;
	}

	public Set<Integer> getTypes() {
		Set<Integer> ret = new HashSet<>();
		ret.addAll(types.keySet());
		return ret;
	}
}
