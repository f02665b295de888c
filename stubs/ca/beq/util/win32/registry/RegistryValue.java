/*
 * Stand-in for the Windows-only registry library, which this machine lacks: see RegistryKey.
 */
package ca.beq.util.win32.registry;

public class RegistryValue {
	final String name;
	final Object data;
	
	public RegistryValue(String name, ValueType type, Object data) {
		this.name = name;
		this.data = data;
	}
	
	public Object getData() {
		return data;
	}
}
