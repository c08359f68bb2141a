package stubs.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import oracle.jdbc.LargeObjectAccessMode;

/**
 * Stand-in for the Oracle database: a BLOB as the Oracle driver returns it (oracle.sql.BLOB). It
 * holds the bytes read, so it stays readable after its statement is closed. Every method the
 * project uses is overridden here and none touches an Oracle connection.
 *
 * Writing: an output stream from position 1 replaces the whole value when closed; from position
 * n &gt; 1 it keeps the first n-1 bytes and replaces the rest. setBytes / putBytes overwrite in place
 * as Oracle does. If the BLOB came from SELECT col FROM t WHERE ... FOR UPDATE, each write is
 * stored in that row through its {@link LobLocator}; otherwise only the value held here changes.
 */
@SuppressWarnings("deprecation")
public class StubBLOB extends oracle.sql.BLOB {

    private static final long serialVersionUID = 1L;

    private static final int CHUNK_SIZE = 8132;
    private static final int BUFFER_SIZE = 4 * CHUNK_SIZE;

    private byte[] value;
    private final LobLocator locator;
    private boolean open;

    public StubBLOB(byte[] value, LobLocator locator) {
        super();
        this.value = value == null ? new byte[0] : value;
        this.locator = locator;
    }

    /** The bytes held. */
    byte[] value() {
        return value;
    }

    private static int start(long pos) throws SQLException {
        if (pos < 1) {
            throw new SQLException("Invalid LOB position " + pos + " (positions start at 1)");
        }
        return (int) (pos - 1);
    }

    private void store(byte[] newValue) throws SQLException {
        if (locator != null) {
            locator.write(newValue);
        }
        value = newValue;
    }

    /** Keeps the bytes before pos and puts data after them; what followed is dropped. */
    void replaceFrom(long pos, byte[] data) throws SQLException {
        int s = start(pos);
        byte[] n = new byte[s + data.length];
        System.arraycopy(value, 0, n, 0, Math.min(s, value.length));
        System.arraycopy(data, 0, n, s, data.length);
        store(n);
    }

    /** Writes data over the bytes from pos on; bytes after the written range are kept. */
    private int overwrite(long pos, byte[] data, int offset, int len) throws SQLException {
        int s = start(pos);
        byte[] n = new byte[Math.max(value.length, s + len)];
        System.arraycopy(value, 0, n, 0, value.length);
        System.arraycopy(data, offset, n, s, len);
        store(n);
        return len;
    }

    /** Collects the bytes written and stores them when closed. */
    private class WriteStream extends ByteArrayOutputStream {
        private final long pos;
        private boolean closed;

        WriteStream(long pos) {
            this.pos = pos;
        }

        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                replaceFrom(pos, toByteArray());
            } catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    // ---- reading

    public long length() {
        return value.length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        int s = start(pos);
        if (s >= value.length || length <= 0) {
            return new byte[0];
        }
        int len = Math.min(length, value.length - s);
        byte[] b = new byte[len];
        System.arraycopy(value, s, b, 0, len);
        return b;
    }

    public int getBytes(long pos, int length, byte[] buf) throws SQLException {
        byte[] b = getBytes(pos, length);
        System.arraycopy(b, 0, buf, 0, b.length);
        return b.length;
    }

    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(value);
    }

    public InputStream getBinaryStream(boolean isInternal) {
        return getBinaryStream();
    }

    public InputStream getBinaryStream(long pos) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, Integer.MAX_VALUE));
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return new ByteArrayInputStream(getBytes(pos, (int) Math.min(length, Integer.MAX_VALUE)));
    }

    public InputStream binaryStreamValue() {
        return getBinaryStream();
    }

    public InputStream binaryStreamValue(boolean isInternal) {
        return getBinaryStream();
    }

    public InputStream asciiStreamValue() {
        return getBinaryStream();
    }

    public InputStream asciiStreamValue(boolean isInternal) {
        return getBinaryStream();
    }

    public long position(byte[] pattern, long start) throws SQLException {
        int s = start(start);
        for (int i = s; i + pattern.length <= value.length; i++) {
            boolean found = true;
            for (int j = 0; j < pattern.length; j++) {
                if (value[i + j] != pattern[j]) {
                    found = false;
                    break;
                }
            }
            if (found) {
                return i + 1;
            }
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int getChunkSize() {
        return CHUNK_SIZE;
    }

    public int getBufferSize() {
        return BUFFER_SIZE;
    }

    public boolean isEmptyLob() {
        return value.length == 0;
    }

    public boolean isSecureFile() {
        return false;
    }

    // ---- writing

    public OutputStream getBinaryOutputStream() {
        return new WriteStream(1);
    }

    public OutputStream getBinaryOutputStream(long pos) throws SQLException {
        start(pos);
        return new WriteStream(pos);
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        start(pos);
        return new WriteStream(pos);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return overwrite(pos, bytes, 0, bytes.length);
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return overwrite(pos, bytes, offset, len);
    }

    public int putBytes(long pos, byte[] bytes) throws SQLException {
        return overwrite(pos, bytes, 0, bytes.length);
    }

    public int putBytes(long pos, byte[] bytes, int len) throws SQLException {
        return overwrite(pos, bytes, 0, len);
    }

    public void truncate(long len) throws SQLException {
        if (len < value.length) {
            byte[] n = new byte[(int) Math.max(0, len)];
            System.arraycopy(value, 0, n, 0, n.length);
            store(n);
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
        return "StubBLOB[" + value.length + " bytes" + (locator == null ? "" : ", locked row") + "]";
    }
}
