/*
 * Creates Literal objects. createLiteral allocates a new LITERALS row from a sequence, and
 * getLiteral only wraps an existing id.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class Literals {
    private static final Logger logger = Logger.getLogger(Literals.class);
    ProductInformer pi;

    Literals(ProductInformer pi) {
        this.pi = pi;
    }

    /**
     * Makes no database check, so an id with no row still yields a Literal whose value lookups
     * return null.
     */
    public Literal getLiteral(int id) throws StoreException {
        return new Literal(pi, id);
    }

    /**
     * Inserts with SEQ_L_ID.NEXTVAL and then reads CURRVAL on the same connection. CURRVAL is per
     * session, so it returns the value this insert just used. Both statements and the result set
     * are closed by the nested finally blocks, and nothing is committed here.
     */
    public Literal createLiteral() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement psInsert = conn.prepareStatement("INSERT INTO LITERALS (L_ID) VALUES (SEQ_L_ID.NEXTVAL)");
            try {
                psInsert.executeUpdate();
            } finally {
                psInsert.close();
            }
            PreparedStatement psGetId = conn.prepareStatement("SELECT SEQ_L_ID.CURRVAL FROM DUAL");
            try {
                ResultSet rs = psGetId.executeQuery();
                try {
                    if (!rs.next())
                        throw new StoreException("Panic!!! Could not get Id for new literal!");
                    return new Literal(pi, rs.getInt(1));
                } finally {
                    rs.close();
                }
            } finally {
                psGetId.close();
            }
        } catch (SQLException e) {
            logger.error(e);
            throw new StoreException(e);
        }
    }
}
