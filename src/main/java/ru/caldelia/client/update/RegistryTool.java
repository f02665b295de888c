/*
 * Wraps the ca.beq Win32 registry library for the update script's DeleteRegStr and WriteRegStr
 * operations and for reading string values. Two enums map script names such as HKEY_CURRENT_USER
 * and REG_SZ to the library's constants through valueOf, so an unknown name throws
 * IllegalArgumentException. Each operation first logs its arguments through Output. A library
 * failure becomes an UpdateException whose localized message embeds the key path and the exception
 * text.
 */
package ru.caldelia.client.update;

import ca.beq.util.win32.registry.RegistryKey;
import ca.beq.util.win32.registry.RegistryValue;
import ca.beq.util.win32.registry.RootKey;
import ca.beq.util.win32.registry.ValueType;

public class RegistryTool {
	public static enum RegistryRootKeys {
		HKEY_CLASSES_ROOT(RootKey.HKEY_CLASSES_ROOT),
		HKEY_CURRENT_USER(RootKey.HKEY_CURRENT_USER),
		HKEY_LOCAL_MACHINE(RootKey.HKEY_LOCAL_MACHINE),
		HKEY_USERS(RootKey.HKEY_USERS),
		HKEY_CURRENT_CONFIG(RootKey.HKEY_CURRENT_CONFIG);
		
		private RootKey rootKey;
		
		private RegistryRootKeys(RootKey rootKey) {
			this.rootKey = rootKey;
		}
		
		public String getRootKeyString() {
			return name();
		}
		
		public RootKey getRootKey() {
			return rootKey;
		}
		
		/**
		 * valueOf needs the exact constant name, so "hkey_current_user" is rejected.
		 */
		public static RegistryRootKeys getRootKeyByString(String rootKeyString) {
			return RegistryRootKeys.valueOf(rootKeyString);
		}
	}
	
	public static enum RegistryValueTypes {
		/**
		 * REG_SZ is the only value type, so writes accept only that type.
		 */
		REG_SZ(ValueType.REG_SZ);
		
		private ValueType type;
		
		private RegistryValueTypes(ValueType type) {
			this.type = type;
		}
		
		public String getValueTypeString() {
			return name();
		}
		
		public ValueType getValueType() {
			return type;
		}
		
		public static RegistryValueTypes getValueTypeByString(String valueTypeString) {
			return RegistryValueTypes.valueOf(valueTypeString);
		}
	}
	
	
	// DeleteRegStr rootkey path paramname
	public static void deleteRegistryParam(
			RegistryRootKeys rootKey, String path, String paramName
			) throws UpdateException {
		// A missing key makes the call a no-op. A null paramName deletes the whole key; otherwise
		// only the named value is removed, and only if it is present.
		Output.get().log("deleteRegistryParam(). " + "rootKey=" + rootKey + ", path=" + path + ", paramName=" + paramName);
		
		try {
			RegistryKey registryKey = new RegistryKey(rootKey.getRootKey(), path);
			if (!registryKey.exists()) {
				// Do nothing - there's nothing to be done
				Output.get().log("key doesn't exist, nothing is to be done");
				return;
			}
			
			// If no parameter is given, then the whole key is to be deleted
			if (paramName == null)
				registryKey.delete();
			else if (registryKey.hasValue(paramName)) {
				Output.get().log("value exists and is going to be deleted");
				registryKey.deleteValue(paramName);
			} else {
				// The value doesn't exist - nothing is needed to be done
				Output.get().log("value doesn't exist, nothing is to be done");
			}
		} catch (Exception ex) {
			// The message key depends on whether a whole key or a single value was targeted. The
			// library exception is kept only as text, not as the cause.
			if (paramName == null)
				throw new UpdateException(
						Localization.get().getStr(
								"AutoUpdate.Error.Registry.DeleteKey",
								rootKey.getRootKeyString() + "\\" + path,
								ex.toString()
								)
						);
			else
				throw new UpdateException(
						Localization.get().getStr(
								"AutoUpdate.Error.Registry.DeleteValue",
								paramName,
								rootKey.getRootKeyString() + "\\" + path,
								ex.toString()
								)
						);
		}
	}				
	
	// WriteRegStr rootkey path param type value
	public static void writeRegistryParam(
			RegistryRootKeys rootKey, String path, String paramName, RegistryValueTypes valueType, Object value
			) throws UpdateException {
		// Creates the key when it is absent before setting the value, so a write also works on a
		// fresh path.
		Output.get().log(
				"writeRegistryParam(). " +
				"rootKey=" + rootKey + ", path=" + path + ", paramName=" + paramName +
				", valueType=" + valueType + ", value=" + value
				);
		
		try {
			RegistryKey registryKey = new RegistryKey(rootKey.getRootKey(), path);
			if (!registryKey.exists())
			{
				Output.get().log("Registry key doesn't exist and is going to be created");
				registryKey.create();
			}
			
			RegistryValue registryValue = new RegistryValue(paramName, valueType.getValueType(), value);
			registryKey.setValue(registryValue);
		} catch (Exception ex) {
			throw new UpdateException(
					Localization.get().getStr(
							"AutoUpdate.Error.Registry.Write",
							paramName,
							rootKey.getRootKeyString() + "\\" + path,
							ex.toString()
							)
					);
		}
	}
	
	public static String readRegistryParamAsString(
			RegistryRootKeys rootKey, String path, String paramName
			) throws UpdateException {
		Output.get().log(
				"readRegistryParamAsString(). " +
				"rootKey=" + rootKey + ", path=" + path + ", paramName=" + paramName
				);
		
		// Built outside the try so the catch can still report its path.
		RegistryKey registryKey = new RegistryKey(rootKey.getRootKey(), path);
		try {
			// This UpdateException is thrown inside the try and caught below, so callers receive
			// it rewrapped as a read error.
			if (!registryKey.exists())
				throw new UpdateException(
						Localization.get().getStr(
								"AutoUpdate.Error.Registry.KeyNotFound",
								rootKey.getRootKeyString() + "\\" + registryKey.getPath()
								)
						);
			
			RegistryValue registryValue = registryKey.getValue(paramName);
			// Data that is not a String fails this cast with ClassCastException, which is also
			// reported as a read error.
			String value = (String)(registryValue.getData());
			Output.get().log("value=" + value);
			return value;
		} catch (Exception ex) {
			throw new UpdateException(
					Localization.get().getStr(
							"AutoUpdate.Error.Registry.Read",
							paramName,
							rootKey.getRootKeyString() + "\\" + registryKey.getPath(),
							ex.toString()
							)
					);
		}
	}
}
