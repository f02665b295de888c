/*
 * Loads id=value text resources for the UI language into a shared map and returns them with
 * numbered placeholders filled in. get returns one lazily created instance. load must run before
 * getStr, otherwise every lookup yields "???". load reads the UTF-8 resource, turns literal \n
 * sequences into newlines, then swaps in the finished map.
 */
package ru.caldelia.client.update;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class Localization {
	private static Localization instance;
	
	public static Localization get() {
		if (instance == null)
			instance = new Localization();
		return instance;
	}
	
	private HashMap<String,String> localizationStrings;
	
	public Localization() {
		localizationStrings = null;
	}
	
	public void load(String lang) throws UpdateException {
		HashMap<String,String> strings = new HashMap<String,String>();		
		
		// Only ru and en have resources; any other non-null code falls back to en.
		if (lang != null && !lang.equals("ru") && !lang.equals("en"))
			lang = "en";
		
		Output.get().log("Loading strings for the following locale: " + lang);
		
		appendResourceStringsToMap(strings, "/resources/strings_" + lang + "_utf8.txt");
		
		// Fix escaped newlines
		for (String id: strings.keySet()) {
			String value = strings.get(id);
			value = value.replace("\\n", "\n");
			strings.put(id, value);
		}
		
		// Assigned last, so a failed read leaves the previous map in place.
		localizationStrings = strings;
	}
	
	public String getStr(String id, Object...aParams) {
		String r = getStrImpl(id);
		if (aParams != null && aParams.length > 0) {
			for (int i=0; i<aParams.length; ++i) {
				if (aParams[i] == null)
					continue;
				// Placeholders are 1-based: getStr(id, "a.txt") turns "Cannot open %1%" into
				// "Cannot open a.txt". Null parameters leave their placeholder untouched.
				r = r.replace("%" + (i+1) + "%", aParams[i].toString());
			}
		}
		return r;
	}
	
	private void appendResourceStringsToMap(Map<String,String> map, String resourceName) throws UpdateException {
		// A missing resource yields a null stream. The reader then fails, and that failure is
		// wrapped as an UpdateException. The stream is closed when reading ends.
		try (InputStream stream = Localization.class.getResourceAsStream(resourceName)) {
			appendStreamStringsToMap(map, stream);
		} catch (Exception ex) {
			String msg = "Error while reading localization strings from " + resourceName;
			throw new UpdateException(ex, msg); 
		}
	}
	
	private void appendStreamStringsToMap(Map<String,String> map, InputStream stream) throws Exception {
		InputStreamReader reader = new InputStreamReader(stream, "UTF-8");
		BufferedReader bufferedReader = new BufferedReader(reader);
		
		for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
			// Skip the lines that do not match (id = value) pattern
			
			int eqIndex = line.indexOf('=');
			// Rejects lines without '=' and lines that start with it. The key is the text before
			// the first '=', so values may contain '='. Nothing is trimmed, and a later duplicate
			// key replaces an earlier one.
			if (eqIndex <= 0)
				continue;
			
			String id = line.substring(0, eqIndex);
			String value = line.substring(eqIndex + 1);
			map.put(id, value);
		}
	}
	
	private String getStrImpl(String id) {
		String s = (localizationStrings == null) ? null : localizationStrings.get(id);
		if (s == null) {
			System.out.println("Missing string resource: " + id);
			s = "???";
		}
		return s;
	}
}
