package stubs.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

import oracle.jdbc.LargeObjectAccessMode;

/**
 * Stand-in for the Oracle database: a CLOB as the Oracle driver returns it (oracle.sql.CLOB). It
 * holds the text read, so it stays readable after its statement is closed. Every method the project
 * uses is overridden here and none touches an Oracle connection.
 *
 * Writing: a writer / ASCII stream from position 1 replaces the whole value when closed; from
 * position n &gt; 1 it keeps the first n-1 characters and replaces the rest. setString / putString /
 * putChars overwrite in place as Oracle does. If the CLOB came from SELECT col FROM t WHERE ... FOR
 * UPDATE, each write is stored in that row through its {@link LobLocator}; otherwise only the value
 * held here changes.
 */
@SuppressWarnings("deprecation")
public class StubCLOB extends oracle.sql.CLOB {

    private static final long serialVersionUID = 1L;

    private static final int CHUNK_SIZE = 8132;
    private static final int BUFFER_SIZE = 4 * CHUNK_SIZE;

    private String value;
    private final LobLocator locator;
    private boolean open;

    public StubCLOB(String value, LobLocator locator) {
        super();
        this.value = value == null ? "" : value;
        this.locator = locator;
    }

    /** The text held. */
    String value() {
        return value;
    }

    private static int start(long pos) throws SQLException {
        if (pos < 1) {
            throw new SQLException("Invalid LOB position " + pos + " (positions start at 1)");
        }
        return (int) (pos - 1);
    }

    private void store(String newValue) throws SQLException {
        if (locator != null) {
            locator.write(newValue);
        }
        value = newValue;
    }

    private static String pad(String s, int len) {
        if (s.length() >= len) {
            return s.substring(0, len);
        }
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Keeps the characters before pos and puts text after them; what followed is dropped. */
    void replaceFrom(long pos, String text) throws SQLException {
        int s = start(pos);
        store(pad(value, s) + text);
    }

    /** Writes text over the characters from pos on; characters after the written range are kept. */
    private int overwrite(long pos, String text) throws SQLException {
        int s = start(pos);
        String head = pad(value, s);
        String tail = s + text.length() < value.length() ? value.substring(s + text.length()) : "";
        store(head + text + tail);
        return text.length();
    }

    /** Collects the characters written and stores them when closed. */
    private class TextWriter extends StringWriter {
        private final long pos;
        private boolean closed;

        TextWriter(long pos) {
            this.pos = pos;
        }

        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                replaceFrom(pos, toString());
            } catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /** Collects ASCII bytes written and stores them as text when closed. */
    private class AsciiStream extends ByteArrayOutputStream {
        private final long pos;
        private boolean closed;

        AsciiStream(long pos) {
            this.pos = pos;
        }

        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                replaceFrom(pos, new String(toByteArray(), StandardCharsets.ISO_8859_1));
            } catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    // ---- reading

    public long length() {
        return value.length();
    }

    public boolean isNCLOB() {
        return false;
    }

    public String getSubString(long pos, int length) throws SQLException {
        int s = start(pos);
        if (s >= value.length() || length <= 0) {
            return "";
        }
        return value.substring(s, Math.min(value.length(), s + length));
    }

    public int getChars(long pos, int length, char[] buf) throws SQLException {
        String s = getSubString(pos, length);
        s.getChars(0, s.length(), buf, 0);
        return s.length();
    }

    public String stringValue() {
        return value;
    }

    public Reader getCharacterStream() {
        return new StringReader(value);
    }

    public Reader getCharacterStream(long pos) throws SQLException {
        return new StringReader(getSubString(pos, Integer.MAX_VALUE));
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        return new StringReader(getSubString(pos, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    public Reader characterStreamValue() {
        return getCharacterStream();
    }

    public InputStream getAsciiStream() {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    public InputStream getAsciiStream(boolean isInternal) {
        return getAsciiStream();
    }

    public InputStream getAsciiStream(long pos) throws SQLException {
        return new ByteArrayInputStream(getSubString(pos, Integer.MAX_VALUE).getBytes(StandardCharsets.ISO_8859_1));
    }

    public InputStream asciiStreamValue() {
        return getAsciiStream();
    }

    public InputStream binaryStreamValue() {
        return getAsciiStream();
    }

    public long position(String pattern, long start) throws SQLException {
        int i = value.indexOf(pattern, start(start));
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob pattern, long start) throws SQLException {
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }

    public int getBufferSize() {
        return BUFFER_SIZE;
    }

    public boolean isEmptyLob() {
        return value.length() == 0;
    }

    public boolean isSecureFile() {
        return false;
    }

    // ---- writing

    public Writer getCharacterOutputStream() {
        return new TextWriter(1);
    }

    public Writer getCharacterOutputStream(long pos) throws SQLException {
        start(pos);
        return new TextWriter(pos);
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        start(pos);
        return new TextWriter(pos);
    }

    public OutputStream getAsciiOutputStream() {
        return new AsciiStream(1);
    }

    public OutputStream getAsciiOutputStream(long pos) throws SQLException {
        start(pos);
        return new AsciiStream(pos);
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        start(pos);
        return new AsciiStream(pos);
    }

    public int setString(long pos, String str) throws SQLException {
        return overwrite(pos, str);
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        return overwrite(pos, str.substring(offset, offset + len));
    }

    public int putString(long pos, String str) throws SQLException {
        return overwrite(pos, str);
    }

    public int putChars(long pos, char[] chars) throws SQLException {
        return overwrite(pos, new String(chars));
    }

    public int putChars(long pos, char[] chars, int len) throws SQLException {
        return overwrite(pos, new String(chars, 0, len));
    }

    public int putChars(long pos, char[] chars, int offset, int len) throws SQLException {
        return overwrite(pos, new String(chars, offset, len));
    }

    public void truncate(long len) throws SQLException {
        if (len < value.length()) {
            store(value.substring(0, (int) Math.max(0, len)));
        }
    }

    public void trim(long len) throws SQLException {
        truncate(len);
    }

    // ---- lifecycle, none of it needs a session

    public void open(LargeObjectAccessMode mode) {
        open = true;
    }

    public void open(int mode) {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public void free() {
    }

    public boolean isTemporary() {
        return false;
    }

    public void freeTemporary() {
    }

    public Object toJdbc() {
        return this;
    }

    public boolean equals(Object o) {
        return this == o;
    }

    public int hashCode() {
        return System.identityHashCode(this);
    }

    public String toString() {
        return "StubCLOB[" + value.length() + " chars" + (locator == null ? "" : ", locked row") + "]";
    }
}
