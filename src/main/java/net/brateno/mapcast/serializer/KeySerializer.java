/*
 * Converts map keys to their stored string form and back.
 */
package net.brateno.mapcast.serializer;

public interface KeySerializer<K> {

	K toObject(String key);
	
	String fromObject(Object obj);
	
}
