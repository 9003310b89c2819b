/*
 * Identity key serializer for String keys that checks each key before storage.
 */
package net.brateno.mapcast.serializer;

import net.brateno.mapcast.replication.EntryDao;

public class StringKeySerializer implements KeySerializer<String> {

	public String toObject(String key) {
		return key;
	}

	public String fromObject(Object obj) {
		
		// Null keys are rejected, keys of other types yield null, and strings longer than
		// EntryDao's key limit are rejected.
		if (obj == null) throw new IllegalArgumentException("Key cannot be null");
		if (!(obj instanceof String)) return null;
		if (((String)obj).length() > EntryDao.MAX_KEY_LENGTH) throw new IllegalArgumentException("Key length too long");
			
		return (String)obj;
	}
	
}
