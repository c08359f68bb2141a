/*
 * Caches every row of LANGUAGES in two maps, one keyed by ISO code and one keyed by id. Both maps
 * are filled together on the first lookup and reused until clearCache sets them to null.
 * createLanguage inserts a row, clears the cache so the reload picks up the new id, stores the
 * names through the new language's literal, and commits.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Languages {
    ProductInformer pi;
    HashMap isoCodeCache;
    HashMap idCache;

    public Languages(ProductInformer pi) {
        this.pi = pi;
    }

    public Collection getLanguages() throws StoreException {
        updateCache();
        return isoCodeCache.values();
    }

    /**
     * Loads only while isoCodeCache is null. If loading fails, both maps are reset to null so the
     * next call retries. With duplicate ISO codes the later row replaces the earlier one in
     * isoCodeCache but both stay in idCache.
     */
    private void updateCache() throws StoreException {
        if (isoCodeCache == null) {
            Language l;
            try {
                PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM LANGUAGES");
                ResultSet rs = ps.executeQuery();
                isoCodeCache = new HashMap();
                idCache = new HashMap();
                while (rs.next()) {
                    l = new Language(pi, rs.getInt("LN_ID"), rs.getString("LN_ISOCODE"), rs.getInt("LN_NAME_LIT"));
                    isoCodeCache.put(l.getIsoCode(), l);
                    // Ids are boxed because the maps are keyed by Integer objects.
                    idCache.put(new Integer(l.getId()), l);
                }
                ps.close();
            } catch (Exception e) {
                isoCodeCache = null;
                idCache = null;
                throw new StoreException(e);
            }
        }
    }

    /**
     * Package-private; called after rows change so the next lookup reads the table again.
     */
    void clearCache() {
        isoCodeCache = null;
        idCache = null;
    }

    /**
     * Returns null for an ISO code that is not in the table.
     */
    public Language getLanguage(String languageCode) throws StoreException {
        updateCache();
        return (Language) isoCodeCache.get(languageCode);
    }

    public Language getLanguage(int id) throws StoreException {
        updateCache();
        return (Language) idCache.get(new Integer(id));
    }

    /**
     * The name literal is created first so its id can be stored in the new row; LN_ID is not
     * supplied, so the reload after clearCache is what finds the generated id. ownName is added to
     * the caller's names map under the new language, so for isoCode "de", ownName "Deutsch" and
     * names {en: "German"} two literal values are written. Any failure rolls back, including the
     * literal insert.
     */
    public Language createLanguage(String isoCode, String ownName, Map names) throws StoreException {
        Connection conn = pi.getConnection();
        try {
            Literal lit = pi.getLiterals().createLiteral();
            PreparedStatement psInsert = conn.prepareStatement("INSERT INTO LANGUAGES (LN_ISOCODE, LN_NAME_LIT) VALUES (?, ?)");
            psInsert.setString(1, isoCode);
            psInsert.setInt(2, lit.getId());
            psInsert.executeUpdate();
            psInsert.close();
            clearCache();

            Language newLang = getLanguage(isoCode);
            if (newLang == null)
                throw new StoreException("New language is null!");
            names.put(newLang, ownName);
            newLang.getNameLiteral().updateValues(names);
            pi.commitConnection();
            return newLang;

        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
}
