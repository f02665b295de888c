/*
 * Stand-in for the Windows-only registry library, which this machine lacks. The registry is one
 * plain text file, user.home/registry.txt, read at each call and written at each change: a line
 * "[ROOT\path]" for each created key, followed by its values as "name=data" lines. Keys and
 * value names are case-insensitive, as in Windows. A call on a missing key or value throws, as a
 * failing registry call would.
 */
package ca.beq.util.win32.registry;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegistryKey {
	private RootKey root;
	private String path;
	
	public RegistryKey(RootKey root, String path) {
		this.root = root;
		this.path = path;
	}
	
	public String getPath() {
		return path;
	}
	
	public boolean exists() {
		return load().containsKey(name());
	}
	
	public void create() {
		TreeMap<String,TreeMap<String,String>> registry = load();
		registry.putIfAbsent(name(), new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER));
		save(registry);
	}
	
	public void delete() {
		TreeMap<String,TreeMap<String,String>> registry = load();
		if (registry.remove(name()) == null)
			throw new IllegalStateException("Key not found: " + name());
		save(registry);
	}
	
	public boolean hasValue(String name) {
		return values(load()).containsKey(name);
	}
	
	public void deleteValue(String name) {
		TreeMap<String,TreeMap<String,String>> registry = load();
		if (values(registry).remove(name) == null)
			throw new IllegalStateException("Value not found: " + name + " in " + name());
		save(registry);
	}
	
	public void setValue(RegistryValue value) {
		TreeMap<String,TreeMap<String,String>> registry = load();
		values(registry).put(value.name, String.valueOf(value.data));
		save(registry);
	}
	
	public RegistryValue getValue(String name) {
		String data = values(load()).get(name);
		if (data == null)
			throw new IllegalStateException("Value not found: " + name + " in " + name());
		// The type is not stored, so every value comes back as REG_SZ text made by String.valueOf,
		// whatever type and data it was written with; the Windows registry keeps each value's type
		// and binary data.
		return new RegistryValue(name, ValueType.REG_SZ, data);
	}
	
	private String name() {
		return root + "\\" + path;
	}
	
	private TreeMap<String,String> values(TreeMap<String,TreeMap<String,String>> registry) {
		TreeMap<String,String> values = registry.get(name());
		if (values == null)
			throw new IllegalStateException("Key not found: " + name());
		return values;
	}
	
	private static File file() {
		return new File(System.getProperty("user.home"), "registry.txt");
	}
	
	private static TreeMap<String,TreeMap<String,String>> load() {
		TreeMap<String,TreeMap<String,String>> registry = new TreeMap<String,TreeMap<String,String>>(String.CASE_INSENSITIVE_ORDER);
		if (!file().exists())
			return registry;
		try {
			TreeMap<String,String> values = null;
			for (String line: Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) {
				int eqIndex = line.indexOf('=');
				if (line.startsWith("[") && line.endsWith("]")) {
					values = new TreeMap<String,String>(String.CASE_INSENSITIVE_ORDER);
					registry.put(line.substring(1, line.length() - 1), values);
				} else if (values != null && eqIndex > 0)
					values.put(line.substring(0, eqIndex), line.substring(eqIndex + 1));
			}
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		return registry;
	}
	
	private static void save(TreeMap<String,TreeMap<String,String>> registry) {
		List<String> lines = new ArrayList<String>();
		for (Map.Entry<String,TreeMap<String,String>> key: registry.entrySet()) {
			lines.add("[" + key.getKey() + "]");
			for (Map.Entry<String,String> value: key.getValue().entrySet())
				lines.add(value.getKey() + "=" + value.getValue());
		}
		try {
			Files.write(file().toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
	}
}
