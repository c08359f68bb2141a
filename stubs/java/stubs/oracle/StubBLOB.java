package stubs.oracle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle database: a BLOB as the Oracle driver returns it (oracle.sql.BLOB), with
 * the members the project calls. It holds the bytes read, so it stays readable after its statement
 * is closed. Its output stream replaces the value when closed; if the BLOB came from
 * SELECT col FROM t WHERE ... FOR UPDATE, the new value is stored in that row through its
 * {@link LobLocator}.
 */
@SuppressWarnings("deprecation")
public class StubBLOB extends oracle.sql.BLOB {

    private static final long serialVersionUID = 1L;

    private byte[] value;
    private final LobLocator locator;

    public StubBLOB(byte[] value, LobLocator locator) {
        super();
        this.value = value;
        this.locator = locator;
    }

    public long length() {
        return value.length;
    }

    public InputStream binaryStreamValue() {
        return new ByteArrayInputStream(value);
    }

    public int getBufferSize() {
        return 32528;
    }

    public OutputStream getBinaryOutputStream() {
        return new ByteArrayOutputStream() {
            public void close() throws IOException {
                value = toByteArray();
                try {
                    if (locator != null) {
                        locator.write(value);
                    }
                } catch (SQLException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
        };
    }
}
