/*
 * Represents one multilingual text: the id of a LITERALS row and its per-language strings from
 * LITERALVALS. The strings are loaded once into a map keyed by Language and served from there
 * afterwards. updateValues and insertValue write rows and keep that map in step, and delete
 * removes the LITERALS row. None of these methods commits, so callers such as
 * Languages.createLanguage and Language.delete own the transaction.
 */
package gr.obdarix.pi;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class Literal implements Serializable {
    private static final Logger logger = Logger.getLogger(Literal.class);
    private ProductInformer pi;
    private int id;
    private Map values;

    public Literal(ProductInformer pi, int id) {
        this.pi = pi;
        this.id = id;
    }

    public String getDisplayValue() throws StoreException {
        return getValue(pi.getDisplayLanguage());
    }

    /**
     * Returns null when the literal has no value in that language.
     */
    public String getValue(Language lang) throws StoreException {
        updateCache();
        return (String) values.get(lang);
    }

    /**
     * Returns the cached map itself, so changes made by the caller also change the cache.
     */
    public Map getValues() throws StoreException {
        updateCache();
        return values;
    }

    /**
     * Creating an empty map first marks the cache as loaded, so later reads use these writes
     * rather than querying. All existing rows are deleted, then only non-null, non-empty values
     * are inserted: {en: "Red", de: ""} leaves a single en row. A null map leaves the literal with
     * no values.
     */
    public void updateValues(Map newValues) throws SQLException, StoreException {
        if (values == null)
            values = new HashMap();
        deleteValues();
        if (newValues != null) {
            Language l;
            String nameValue;
            Iterator i = newValues.keySet().iterator();
            while (i.hasNext()) {
                l = (Language) i.next();
                nameValue = (String) newValues.get(l);
                if (nameValue != null && nameValue.length() > 0) {
                    insertValue(l, nameValue);
                }
            }
        }
    }

    
    /**
     * Inserts without checking for an existing row in that language. The cache is updated only if
     * it has already been loaded.
     */
    public void insertValue(Language language,String newValue) throws SQLException{
        Connection conn = pi.getConnection();
        PreparedStatement psInsert = conn.prepareStatement("INSERT INTO LITERALVALS (LV_VALUE, LV_LITERAL, LV_LANG) VALUES (?,?,?)");
        psInsert.setString(1,newValue);
        psInsert.setInt(2, getId());
        psInsert.setInt(3,language.getId());
        psInsert.executeUpdate();
        psInsert.close();
        if(values!=null)
        	values.put(language,newValue);
    }
    
    /**
     * The map is cleared in place rather than set to null, so it still counts as loaded, now
     * empty.
     */
    void deleteValues() throws SQLException {
        if (values != null)
            values.clear();
        Connection conn = pi.getConnection();
        PreparedStatement psDelete = conn.prepareStatement("DELETE FROM LITERALVALS WHERE LV_LITERAL = ?");
        psDelete.setInt(1, getId());
        psDelete.executeUpdate();
        psDelete.close();
    }

    /**
     * Reads this literal's rows and resolves each language id through the Languages cache. An
     * unknown language id gives a null Language, and the debug line then throws; that error is
     * logged and wrapped. The statement is closed in every case.
     */
    private void updateCache() throws StoreException {
        if (values == null) {
            PreparedStatement ps = null;
            try {
                Connection conn = pi.getConnection();
                ps = conn.prepareStatement("SELECT * FROM LITERALVALS WHERE LV_LITERAL = ?");
                ps.setInt(1, id);
                ResultSet rs = ps.executeQuery();
                Map loaded = new HashMap();
                while (rs.next()) {
                    Language lang = pi.getLanguages().getLanguage(rs.getInt("LV_LANG"));
                    String value = rs.getString("LV_VALUE");
                    logger.debug(new StringBuffer("Read <").append(lang.getIsoCode()).append("> <").append(value).append(">").toString());
                    loaded.put(lang, value);
                }
                // The map is published only after every row has been read, so a failed read leaves
                // values null and the next call queries again.
                values = loaded;
            } catch (Exception e) {
                logger.error(e);
                throw new StoreException(e);
            } finally {
                Tools.closeQuietly(ps);
            }
        }
    }

    /**
     * Removes the LITERALS row; its LITERALVALS rows go with it (foreign key ON DELETE CASCADE).
     */
    public void delete() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement psDelete = conn.prepareStatement("DELETE FROM LITERALS WHERE L_ID = ?");
            logger.debug(new StringBuffer("DELETE FROM LITERALS WHERE L_ID = ").append(id).toString());
            psDelete.setInt(1, getId());
            psDelete.executeUpdate();
            psDelete.close();
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public int getId() {
        return id;
    }

    /**
     * Literals are equal when their ids match; anything that is not a Literal falls back to
     * identity comparison.
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Literal)) {
            return super.equals(obj);
        }
        if (((Literal) obj).getId() == getId()) {
            return true;
        }
        return false;
    }

    /**
     * Loads the cache first, then requires the same set of languages before comparing each value:
     * {en: "Red"} against stored {en: "Red", de: "Rot"} is false on the key check alone.
     */
    public boolean valuesEqual(Map otherValues) throws StoreException {
        updateCache();
        if (!values.keySet().equals(otherValues.keySet())) {
            return false;
        }
        Iterator iter = otherValues.keySet().iterator();
        Language l;
        while (iter.hasNext()) {
            l = (Language) iter.next();
            if (!otherValues.get(l).equals((values.get(l)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes by id, consistent with equals.
     */
    public int hashCode() {
        return new Integer(getId()).hashCode();
    }

    /**
     * May query the database to fill the cache; if that fails, the default Object representation
     * is returned.
     */
    public String toString() {
        try {
            return new StringBuffer("Literal [id:").append(id).append(",diplayValue:").append(getValue(pi.getDisplayLanguage())).append("]").toString();
        } catch (Exception e) {
            logger.error(e);
            return super.toString();
        }
    }
}
