package stubs.oracle;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Stand-in for the Oracle database: a CLOB as the Oracle driver returns it (oracle.sql.CLOB), with
 * the members the project calls. It holds the text read, so it stays readable after its statement
 * is closed. Its writer replaces the value when closed; if the CLOB came from
 * SELECT col FROM t WHERE ... FOR UPDATE, the new text is stored in that row through its
 * {@link LobLocator}.
 */
@SuppressWarnings("deprecation")
public class StubCLOB extends oracle.sql.CLOB {

    private static final long serialVersionUID = 1L;

    private String value;
    private final LobLocator locator;

    public StubCLOB(String value, LobLocator locator) {
        super();
        this.value = value;
        this.locator = locator;
    }

    public long length() {
        return value.length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        int start = (int) Math.min(pos - 1, value.length());
        return value.substring(start, Math.min(value.length(), start + length));
    }

    public Writer getCharacterOutputStream() {
        return new StringWriter() {
            public void close() throws IOException {
                value = toString();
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
