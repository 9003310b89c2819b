/*
 * Turns values into XML bytes and back with the java.beans XMLEncoder and XMLDecoder. Both
 * directions install a listener that logs recoverable problems as warnings, so work carries on
 * instead of stopping.
 */
package net.brateno.mapcast.serializer;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class XmlValueSerializer<V extends Serializable> implements ValueSerializer<V> {

	private static final Logger log = Logger.getLogger(XmlValueSerializer.class);
	
	@SuppressWarnings("unchecked")
	@Override
	public V toObject(byte[] bytes) {
		ByteArrayInputStream inByte = new ByteArrayInputStream(bytes);
		XMLDecoder inObj = new XMLDecoder(inByte);
		// Replaces the decoder's default listener, so recoverable errors go through log4j and
		// decoding continues.
		inObj.setExceptionListener(new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				log.warn("Non fatal exception decoding object", e);
			}
		});
		inObj.close();
		return (V) inObj.readObject();
	}

	@Override
	public byte[] fromObject(V obj) {
		ByteArrayOutputStream outByte = new ByteArrayOutputStream();
		XMLEncoder outObj = new XMLEncoder(outByte);
		outObj.setExceptionListener(new ExceptionListener() {
			public void exceptionThrown(Exception e) {
				log.warn("Non fatal exception decoding object", e);
			}
		});
		outObj.writeObject(obj);
		// Closing the encoder writes the closing XML, so the buffer holds a complete document
		// before it is copied.
		outObj.flush();
		outObj.close();
		return outByte.toByteArray();
	}
	
}
