/*
 * Represents one row of LANGUAGES: its id, ISO code and a Literal holding its name in each
 * language. Names are read through the owning ProductInformer's display language. delete removes
 * the language and every literal value stored in it, then clears the cached language list.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class Language implements Serializable {
    ProductInformer pi;
    int id;
    String isoCode;
    Literal nameLit;

    /**
     * Only wraps the name literal id; nothing is read from the database until a value is
     * requested.
     */
    public Language(ProductInformer pi, int id, String isoCode, int nameLit) {
        this.pi = pi;
        this.id = id;
        this.isoCode = isoCode;
        this.nameLit = new Literal(pi, nameLit);
    }

    public int getId() {
        return id;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public Literal getNameLiteral() {
        return nameLit;
    }

    public String getName() throws StoreException {
        return getNameLiteral().getValue(pi.getDisplayLanguage());
    }

    /**
     * Two languages are equal when their ids match; anything that is not a Language falls back to
     * identity comparison.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Language)) {
            return super.equals(obj);
        }
        Language lang = (Language) obj;
        if (getId() == lang.getId()) {
            return true;
        }
        return false;
    }

    /**
     * Literal values in this language are removed before the language row itself. On success the
     * work is committed and the Languages cache is cleared, so the next lookup reloads. Any
     * failure rolls back both deletes.
     */
    public void delete() throws StoreException {
        Connection conn = pi.getConnection();
        try {
            PreparedStatement ps = conn.prepareStatement("DELETE FROM LITERALVALS WHERE LV_LANG = ?");
            ps.setInt(1, getId());
            ps.executeUpdate();
            ps.close();
            ps = conn.prepareStatement("DELETE FROM LANGUAGES WHERE LN_ID = ?");
            ps.setInt(1, getId());
            ps.executeUpdate();
            ps.close();
            pi.commitConnection();
            pi.getLanguages().clearCache();
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Hashes by ISO code, while equals compares ids.
     */
    public int hashCode() {
        return getIsoCode().hashCode();
    }

    public String toString() {
        return getIsoCode();
    }
}
