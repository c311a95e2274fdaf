/*
 * Turns a Serializable into a byte array with Java serialization and back again, checking the
 * restored object against a given class.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtil {

	public static byte[] serializeObject(Serializable o) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(o);
		oos.flush();
		oos.close();
		byte[] buffer = bos.toByteArray();
		bos.close();
		return buffer;
	}

	public static <T extends Serializable> T desserialize(byte[] buffer, Class<T> clazz) throws Exception {
		ByteArrayInputStream bip = new ByteArrayInputStream(buffer);
		ObjectInputStream ois = new ObjectInputStream(bip);
		Object o = ois.readObject();
		ois.close();
		// cast throws ClassCastException when the restored object is not an instance of clazz, and
		// lets null pass through.
		return clazz.cast(o);
	}
}
