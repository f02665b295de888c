/*
 * Stand-in for the Windows-only registry library, which this machine lacks: see RegistryKey.
 */
package ca.beq.util.win32.registry;

public enum ValueType {
	REG_SZ
}
