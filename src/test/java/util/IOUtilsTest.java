/*
 * Tests IOUtils against the Robolectric application's file storage and against in-memory streams.
 * Reading a missing file creates it holding a default. Strings and serialised objects that are
 * written read back. writeCache lands in teste.json. The stream helpers decode text, drop line
 * breaks or keep them depending on the overload, and turn read failures into empty strings.
 * CallBackProcess is waited on through TestSupport before its content is read.
 */
package util;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import com.garreza.TestSupport;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IOUtilsTest {

    private static InputStream in(String s) {
        return new ByteArrayInputStream(s.getBytes(UTF_8));
    }

    @Test
    public void stringsAndObjectsWrittenToTheAppsFilesReadBack() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("0.0", IOUtils.readString(ctx, "valor.txt"));  // missing: created holding 0.0
        // The second read gives the same default, because the first read created the file.
        assertEquals("0.0", IOUtils.readString(ctx, "valor.txt"));
        IOUtils.writeString(ctx, "12,50\nok", "valor.txt");
        // readString drops line breaks: "12,50\nok" reads back as "12,50ok".
        assertEquals("12,50ok", IOUtils.readString(ctx, "valor.txt"));

        assertNull(IOUtils.readObjectInFile(ctx, "lista.bin"));      // missing: created holding null
        assertTrue(ctx.getFileStreamPath("lista.bin").exists());
        IOUtils.writeObjectInFile(ctx, new ArrayList<>(List.of("Q90100", "Q90101")), "lista.bin");
        List<String> back = IOUtils.readObjectInFile(ctx, "lista.bin");
        assertEquals(List.of("Q90100", "Q90101"), back);

        IOUtils.writeCache(ctx, in("{\"a\": 1}"));
        // writeCache stores the stream's text in teste.json, which readString then returns
        // unchanged.
        assertEquals("{\"a\": 1}", IOUtils.readString(ctx, "teste.json"));
        assertTrue(IOUtils.readListInFile(ctx).isEmpty());  // its folder was never created
    }

    /** Helpers decoding with the default charset (UTF-8 on Android, not on every JVM) get ASCII. */
    @Test
    public void streamHelpers() throws Exception {
        // About 2500 characters with non-ASCII letters, so decoding must handle multibyte UTF-8
        // sequences; the overloads with a charset keep the newline.
        String big = "ação ".repeat(500) + "\nfim";
        assertArrayEquals(big.getBytes(UTF_8), IOUtils.toBytes(in(big)));
        assertEquals(big, IOUtils.toString(in(big), "UTF-8"));
        assertEquals(big, IOUtils.toString(in(big), 7, "UTF-8"));
        assertEquals("linha1linha2", IOUtils.toStr(in("linha1\nlinha2")));
        // Without a charset, both line breaks and spaces go: "a b\nc" becomes "abc".
        assertEquals("abc", IOUtils.toString(in("a b\nc")));

        InputStream failing = new InputStream() {
            @Override public int read() throws IOException { throw new IOException("lida falhou"); }
        };
        // A stream whose read throws gives "" instead of an exception, with or without the 7
        // argument.
        assertEquals("", IOUtils.toString(failing, "UTF-8"));
        assertEquals("", IOUtils.toString(failing, 7, "UTF-8"));

        IOUtils.CallBackProcess p = new IOUtils().new CallBackProcess("Q90100".getBytes(UTF_8));
        TestSupport.waitUntil(p::inProcess);
        assertEquals("Q90100", p.getContent());
    }
}
