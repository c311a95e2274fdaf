/*
 * Converts input streams into strings and byte arrays, and stores strings and serialized objects
 * in the app's private files directory. The encoding-aware toString overloads go through toBytes,
 * which reads the whole stream into memory and returns null on any read failure; those overloads
 * turn that null into an empty string. File writers and readers work in pairs: writeObjectInFile
 * with readObjectInFile, and writeString with readString. Each reader creates a missing file
 * through its matching writer. Most errors are logged under TAG and replaced by null or empty
 * results rather than thrown.
 */
package util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Scanner;

public class IOUtils {

    private final static String TAG = "IOUTILS";

    /**
     * Splits the stream on whitespace using the platform charset and joins the tokens with nothing
     * between them, so "a b\nc" becomes "abc"; the stream is left open.
     */
    public static String toString(InputStream inputStream){
        Scanner s = new Scanner(inputStream);

        StringBuilder builder = new StringBuilder();

        while (s.hasNext())
            builder.append(s.next());

        return builder.toString();
    }

    /**
     * Reads the stream line by line as UTF-8 and joins the lines without line breaks, so "ab\ncd"
     * yields "abcd".
     */
    public static String toStr(InputStream is) throws UnsupportedEncodingException {
        Scanner s = new Scanner(new InputStreamReader(is, "UTF-8"));
        StringBuilder builder = new StringBuilder();
        while (s.hasNextLine()) {
            String linha = s.nextLine();
            builder.append(new String(linha.getBytes(), "UTF-8"));
            System.gc();
        }
        return builder.toString();
    }

    public static String toString(InputStream inputStream, String encode) throws IOException {
        String txt = "";
        try {
            // toBytes logs and returns null on a read failure, so that case ends as an empty
            // string; the IOException the method declares comes from closing the stream in
            // finally.
            byte[] bytes = toBytes(inputStream);
            if (bytes == null)
                return txt;
            Log.i("MEMORY HEA P", "Bytes " + bytes.length);
            // An unknown encode name throws UnsupportedEncodingException, which is caught below
            // and also leaves "".
            txt = new String(bytes, encode);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }finally {
            inputStream.close();
        }
        return txt;
    }

    /**
     * Always overwrites the fixed file teste.json in the app files directory, and a failed write is
     * only logged; the declared IOException comes from closing. The input stream stays open.
     */
    public static void writeCache(Context contexto, InputStream inputStream) throws IOException{
        FileOutputStream fos = null;
        try {
            File file = contexto.getFileStreamPath("teste.json");
            fos = new FileOutputStream(file);
            fos.write(toBytes(inputStream));

        }catch (Exception e){
            Log.e(TAG, e.getMessage(),e);
        } finally {
            if (fos != null)
                fos.close();
        }
    }

    /**
     * size is only the read buffer length, not a limit, so the whole stream is still read. A
     * negative size makes toBytes return null and an unknown encoding is swallowed, so both give
     * "". The stream stays open.
     */
    public static String toString(InputStream inputStream, int size, String encode){
        String txt = "";
        try {
            byte[] bytes = toBytes(inputStream, size);
            if (bytes != null)
                txt = new String(bytes, encode);
        } catch (IOException e) {}
        return txt;
    }

    /**
     * Reads the stream through a 1024-byte buffer into memory until read returns -1. Any exception
     * is logged and null is returned, and the caller remains responsible for closing the stream.
     */
    public static byte[] toBytes(InputStream inputStream) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                byteArray.write(buffer, 0, len);
            }

            return byteArray.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static byte[] toBytes(InputStream inputStream, int size) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[size];
            int len = 0;
            // With size 0 the buffer is empty, so read returns 0 at once and the result is an
            // empty array.
            while ((len = inputStream.read(buffer)) > 0) {
                byteArray.write(buffer, 0, len);
            }

            return byteArray.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Serializes one object into name_file with MODE_PRIVATE, replacing any earlier content. A
     * null serializable writes a null reference, which readObjectInFile later returns as null.
     * Write errors are only logged; only closing can throw.
     */
    public static void writeObjectInFile(Context context, Serializable serializable, String name_file) throws IOException {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = context.openFileOutput(name_file, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(serializable);
            Log.i(TAG, "OBJETO GRAVADO COM SUCESSO");
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            // Closing the object stream first flushes its buffered bytes into fos, before fos
            // itself is closed.
            if (oos != null)
                oos.close();
            if (fos != null)
                fos.close();
        }
    }

    /**
     * The caller chooses T and the cast is unchecked, so a type mismatch shows up as
     * ClassCastException where the caller uses the result, not here. Returns null when the file is
     * missing, unreadable or holds null.
     */
    public static <T> T readObjectInFile(Context context, String name_file) throws IOException {
        Object serializable = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        File file = context.getFileStreamPath(name_file);
        try {
            fis = new FileInputStream(file);
            ois = new ObjectInputStream(fis);
            serializable = ois.readObject();
        } catch (FileNotFoundException ex) {
            try {
                // Creates the missing file holding a serialized null, so the next call finds the
                // file and reads null instead of coming back to this branch.
                writeObjectInFile(context, null, name_file);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            return null;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (ois != null)
                ois.close();
            if (fis != null)
                fis.close();
        }

        return (T) serializable;
    }

    /**
     * Deletes the named file from a fixed absolute files directory rather than one obtained from a
     * Context; if the file is missing, that is only logged.
     */
    public static void clearFile(String nomeArquivo) {

        File arquivo = new File("/data/data/br.com.cerradoinformatica.ePub.activity/files/" + nomeArquivo);
        if (arquivo.exists()) {
            Log.i(TAG, "Arquivo Existe! Excluindo.");
            arquivo.delete();
        } else
            Log.i(TAG, "Arquivo não Existe!");
    }

    /**
     * Returns the names of files starting with "MovProduto_" in a fixed app files directory; the
     * context parameter is not used.
     */
    public static ArrayList<String> readListInFile(Context context) {
        ArrayList<String> lista = new ArrayList<>();

        File root = new File(Environment.getDataDirectory() + "/data/br.com.cerradoinformatica.ePub.activity/files/");
        File[] arquivos = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {

                return file.getName().startsWith("MovProduto_");
            }
        });
        // listFiles gives null while the folder does not exist yet.
        if (arquivos == null)
            return lista;

        String[] caminhos = new String[arquivos.length];

        for (int i = 0; i < arquivos.length; i++) {
            caminhos[i] = arquivos[i].toString();

            // Takes the name out of the absolute path. With a data directory of /data, the path
            // "/data/data/<pkg>/files/MovProduto_1" splits into "", "data", "data", "<pkg>",
            // "files", "MovProduto_1", so index 5 is the file name.
            String[] cam = caminhos[i].split("/");
            lista.add(cam[5]);
            Log.i("Aplicativo", "Arquivo : " + caminhos[i]);
        }

        return lista;
    }

    /**
     * Overwrites name_file with valor in the platform charset. Failures are logged, and closing
     * the BufferedWriter flushes the text and also closes the streams it wraps.
     */
    public static void writeString(Context context, String valor, String name_file) throws IOException {
        BufferedWriter bufferedWriter = null;
        File file = context.getFileStreamPath(name_file);
        try {
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter streamWriter = new OutputStreamWriter(fos);
            bufferedWriter = new BufferedWriter(streamWriter);

            bufferedWriter.write(valor);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (bufferedWriter != null)
                bufferedWriter.close();
        }
    }

    /**
     * Joins all lines of name_file without line breaks, so "1.5\n2" reads back as "1.52". A
     * missing file is created containing "0.0" and that value is returned; other read errors give
     * null.
     */
    public static String readString(Context context, String name_file) throws IOException {
        String valor = null;
        BufferedReader bufferedReader = null;
        File file = context.getFileStreamPath(name_file);
        try {
            FileInputStream is = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(is);
            bufferedReader = new BufferedReader(streamReader);

            StringBuilder builder = new StringBuilder();
            while (bufferedReader.ready())
                builder.append(bufferedReader.readLine());
            bufferedReader.close();
            valor = builder.toString();
        } catch (FileNotFoundException ex) {
            writeString(context, "0.0", name_file);
            return "0.0";
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            if (bufferedReader != null)
                bufferedReader.close();
        }

        return valor;
    }

    /**
     * This is an inner, non-static class, so creating one needs an IOUtils instance. The
     * constructor at once starts a thread that decodes bytes into content using the platform
     * charset.
     */
    public class CallBackProcess implements Runnable {

        Thread thread;
        String content;
        byte[] bytes;

        public CallBackProcess(byte[] bytes) {
            this.bytes = bytes;

            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            this.content = new String(bytes);
        }

        /**
         * Returns true once the worker thread has ended. From then on getContent sees the decoded
         * string, because seeing a thread's end through isAlive makes that thread's writes
         * visible.
         */
        public boolean inProcess() {
            return !thread.isAlive();
        }

        /**
         * Returns null until the worker thread has finished.
         */
        public String getContent() {
            return content;
        }
    }
}
