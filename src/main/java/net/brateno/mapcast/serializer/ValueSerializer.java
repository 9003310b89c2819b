/*
 * Converts map values to byte arrays and back.
 */
package net.brateno.mapcast.serializer;

public interface ValueSerializer<V> {

	V toObject(byte[] bytes);
	
	byte[] fromObject(V obj);
	
}
