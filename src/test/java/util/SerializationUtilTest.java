/*
 * Checks that bytes from SerializationUtil.serializeObject read back as an ArrayList equal to the
 * original, with a non-ASCII element included, and that reading the same bytes as a HashMap throws
 * ClassCastException.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.Test;

public class SerializationUtilTest {

    @Test
    public void roundTripAndAnotherClassIsRefused() throws Exception {
        ArrayList<String> list = new ArrayList<>(List.of("Starfall", "ação"));
        byte[] bytes = SerializationUtil.serializeObject(list);
        assertEquals(list, SerializationUtil.desserialize(bytes, ArrayList.class));
        assertThrows(ClassCastException.class, () -> SerializationUtil.desserialize(bytes, HashMap.class));
    }
}
