/*
 * Stand-in for the Windows-only registry library, which this machine lacks: see RegistryKey.
 */
package ca.beq.util.win32.registry;

public enum RootKey {
	HKEY_CLASSES_ROOT,
	HKEY_CURRENT_USER,
	HKEY_LOCAL_MACHINE,
	HKEY_USERS,
	HKEY_CURRENT_CONFIG
}
