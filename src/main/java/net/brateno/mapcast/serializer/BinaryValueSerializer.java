/*
 * Turns Serializable values into bytes and back with standard Java object serialization,
 * rethrowing each checked failure as an unchecked RuntimeException.
 */
package net.brateno.mapcast.serializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class BinaryValueSerializer<V extends Serializable> implements ValueSerializer<V> {

	@Override
	@SuppressWarnings("unchecked")
	public V toObject(byte[] bytes) {
		try {
			ByteArrayInputStream inByte = new ByteArrayInputStream(bytes);
			ObjectInputStream inObj = new ObjectInputStream(inByte);
			// The cast is unchecked, so a stored object of another type surfaces as a
			// ClassCastException where the caller uses the result.
			return (V) inObj.readObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public byte[] fromObject(V obj) {
		try {
			ByteArrayOutputStream outByte = new ByteArrayOutputStream();
			ObjectOutputStream outObj = new ObjectOutputStream(outByte);
			outObj.writeObject(obj);
			outObj.flush();
			// Closing flushes the object stream into the byte buffer before its contents are
			// copied out.
			outObj.close();
			return outByte.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
}
