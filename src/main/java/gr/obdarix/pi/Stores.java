/*
 * Data access for the SHOPS and POSTCODES tables. Every query gets its connection from the shared
 * ProductInformer, runs one prepared statement, and turns the rows into Store objects or string
 * lists. Any failure is wrapped in StoreException. Single-row lookups return null when nothing
 * matches, and list queries return an empty list. Inserts, updates and deletes commit through
 * ProductInformer on success and roll back on a caught failure. A fixed S_GCODE literal marks a
 * special kind of shop that has its own create, update, lookup and login paths keyed by username.
 * The postcode queries narrow from region to city to post code, and findStores uses a region-city
 * pair to list shops.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Store processing class
 */
public class Stores {
    /** The corresponding logging category */
    private static final Logger logger = Logger.getLogger(Stores.class);
    
    /**
     * Passing NO_SORT to getStores(int, boolean, int) leaves out the ORDER BY clause entirely.
     * findStores has no such case, so there -1 falls to the default S_GCODE ordering.
     */
    public static final int NO_SORT = -1;
    /**
     * SORT_GCODE, SORT_NAME and SORT_ADDRESS pick the ORDER BY column: S_GCODE, S_SEARCHNAME and
     * S_CUSTADDR. Any other value that is not NO_SORT also sorts by S_GCODE.
     */
    public static final int SORT_GCODE = 1;
    public static final int SORT_NAME = 2;
    public static final int SORT_ADDRESS = 3;
    /**
     * Used as the type argument of getStores(int, boolean, int). There, value 1 keeps every shop
     * whose S_GCODE differs from the fixed special literal; it does not filter on the IS_CENTRAL
     * column.
     */
    public static final int IS_CENTRAL = 1;
    
    /** Reference to the main object */
    ProductInformer pi;
    
    /**
     * Constructor
     */
    public Stores(ProductInformer pi) {
        // The ProductInformer supplies the connection and the commit and rollback calls that the
        // methods here depend on.
        this.pi = pi;
    }

    /**
     * Gets the store object with the corresponding id
     */
    public Store getStore(int id) throws StoreException {
        // Returns null when no row has this S_ID. Any JDBC failure or Store construction failure
        // is wrapped in StoreException.
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM SHOPS WHERE S_ID = ?");
            ps.setInt(1, id);
            Store result = null;
            ResultSet rs = ps.executeQuery();
            // Only the first row is read, and the requested id is passed to the Store constructor
            // alongside the row.
            if (rs.next()) result = new Store(pi, id, rs);
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Gets the store object with the given customer id
     */
    public Store getStore(String custid) throws StoreException {
        // Same shape as the int lookup, but keyed on S_CUSTID. If several shops share a customer
        // id, only the first row returned is used.
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM SHOPS WHERE S_CUSTID = ?");
            ps.setString(1, custid);
            Store result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) result = new Store(pi, custid, rs);
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Delete the store object with the corresponding id
     */
    public void deleteStore(int id) throws StoreException {
        String sql =
            "DELETE FROM SHOPS " +
            "WHERE S_ID = ?";
        PreparedStatement ps = null;
        try {
            Connection conn = pi.getConnection();
            ps = conn.prepareStatement(sql);
            logger.debug(sql);
            logger.debug("param 1 = " + id);
            ps.setInt(1, id);
            ps.executeUpdate();
            // The delete is committed at once. A failure anywhere in the try rolls the connection
            // back and is rethrown as StoreException.
            pi.commitConnection();
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        } finally { 
            // ps stays null if getConnection or prepareStatement failed, hence the guard. An
            // exception thrown by close here replaces any exception already leaving the catch
            // block.
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    throw new StoreException(e);
                }
            }
        }
    }
    
    /**
     * Gets the first store with gcode = gCode 
     */
    public Store getStoreByGcode(String gCode) throws StoreException {
        PreparedStatement ps = null;
        try {
            Connection conn = pi.getConnection();
            ps = conn.prepareStatement("SELECT * FROM SHOPS WHERE S_GCODE = ?");
            ps.setString(1, gCode);
            Store result = null;
            ResultSet rs = ps.executeQuery();
            // There is no ORDER BY, so when several shops share the gcode the database decides
            // which row comes first. When none match, null is returned.
            if (rs.next()) result = new Store(pi, rs);
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    throw new StoreException(e);
                }
            }
        }
    }
    
    /**
     * Gets all stores
     */
    public List getStores() throws StoreException {
        PreparedStatement ps = null;
        try {
            Connection conn = pi.getConnection();
            // Ordered by S_GCODE ascending. An empty table yields an empty list, never null.
            ps = conn.prepareStatement("SELECT * FROM SHOPS ORDER BY S_GCODE");
            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) results.add(new Store(pi, rs));
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    throw new StoreException(e);
                }
            }     
        }
    }

    /**
     * Get all cosmote shops.
     */
    public List getCosmoteShops() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            // Selects the shops that carry the fixed special S_GCODE literal, with no ordering
            // requested.
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM SHOPS WHERE S_GCODE = 'COSMOTE'");
            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) results.add(new Store(pi, rs));
            ps.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Gets the cosmote store by username (single instance).
     */
    public Store getCosmoteStoreByUsername(String username) throws StoreException {
        // store stays null, and null is returned, when no special-gcode shop has this username.
        // Only the first match is used.
        Store store = null;
        PreparedStatement ps = null;
        try {
            Connection conn = pi.getConnection();
            ps = conn.prepareStatement("SELECT * FROM SHOPS WHERE S_GCODE = 'COSMOTE' AND S_USERNAME = ?");
            ps.setString(1, username);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
                store = new Store(pi, rs);
        } catch(Exception e) {
            throw new StoreException(e);
        } finally {
            if(ps != null) {
                try {
                    ps.close();
                } catch(SQLException e) {
                    throw new StoreException(e);
                }
            }
        }
        return store;
    }

    /**
     *   Create a new store
     */
    public Store createStore(String companyId, String gCode, String customerId, String name, 
            String customerName, String address, String zipCode, String phone, String fax, 
            String vat, String password, boolean isCentral, boolean isEshop, String email, 
            String longitude, String latitude, String username) throws StoreException {
        Store store = null;
        PreparedStatement ps = null;
        try {
            // The spaced groups in VALUES (6, 5 and 6 markers) mirror the groups in the column
            // list. Both hold 17 entries, bound in the same order as indexes 1 to 17 below.
            String sql = 
                "INSERT INTO SHOPS  " + 
                "(S_COMPID, S_GCODE, S_CUSTID, S_SEARCHNAME, S_CUSTNAME, S_CUSTADDR,   S_CUSTZIP, S_CUSTTEL, S_CUSTFAX, S_CUSTVAT, S_PASSWORD,   IS_CENTRAL, IS_ESHOP, S_EMAIL, S_LONGITUDE, S_LATITUDE, S_USERNAME) " +
                "VALUES (?,?,?,?,?,?,         ?,?,?,?,?,         ?,?,?,?,?,?)";

            Connection conn = pi.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1,  companyId);
            ps.setString(2,  gCode);
            ps.setString(3,  customerId);
            ps.setString(4,  name);
            ps.setString(5,  customerName);
            ps.setString(6,  address);
            ps.setString(7,  zipCode);
            ps.setString(8,  phone);
            ps.setString(9,  fax);
            ps.setString(10, vat);
            ps.setString(11, password);
            ps.setBoolean(12,isCentral);
            ps.setBoolean(13,isEshop);
            ps.setString(14, email);
            ps.setString(15, longitude);
            ps.setString(16, latitude);
            ps.setString(17, username);
            ps.executeUpdate();
            // lookup the store_id (current sequence value)
            store = getStore(getMaxId());
            pi.commitConnection();
        } catch (SQLException e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        } finally {
            if(ps != null){
                try {
                    ps.close();
                } catch (SQLException e) {
                    throw new StoreException(e);
                }
            }        
        }
        return store;
    }
    /**
     * Update the store object identified by store_id
     */
    public Store updateStore(int storeId, String companyId, String gCode, String customerId, 
            String name, String customerName, String address, String zipCode, String phone, 
            String fax , String vat, String password, boolean isCentral, boolean isEshop, 
            String email, String longitude, String latitude, String username) throws StoreException {
        Store store = null;
        PreparedStatement ps = null;
        try {
            // The SET list is built from the non-null arguments only, so null means "leave this
            // column unchanged". isFirst decides whether a comma is needed before each assignment.
            String sql = "UPDATE SHOPS SET";
            boolean isFirst = true;
            if (companyId != null) {
                sql += isFirst ? "" : ",";
                sql += " S_COMPID = ?";
                isFirst = false;
            }
            if (gCode != null) {
                sql += isFirst ? "" : ",";
                sql += " S_GCODE = ?";
                isFirst = false;
            }
            if (customerId != null) {
                sql += isFirst ? "" : ",";
                sql += " S_CUSTID = ?";
                isFirst = false;
            }
            if (name != null) {
                sql += isFirst ? "" : ",";
                sql += " S_SEARCHNAME = ?";
                isFirst = false;
            }
            if (customerName != null) {
                sql += isFirst ? "" : ",";
                sql += " S_CUSTNAME = ?";
                isFirst = false;
            }
            if (address != null) {
                sql += isFirst ? "" : ",";
                sql += " S_CUSTADDR = ?";
                isFirst = false;
            }
            if (zipCode != null) {
                sql += isFirst ? "" : ",";
                sql += " S_CUSTZIP = ?";
                isFirst = false;
            }
            if (phone != null) {
                sql += isFirst ? "" : ",";
                sql += " S_CUSTTEL = ?";
                isFirst = false;
            }
            if (fax != null) {
                sql += isFirst ? "" : ",";
                sql += " S_CUSTFAX = ?";
                isFirst = false;
            }
            if (vat != null) {
                sql += isFirst ? "" : ",";
                sql += " S_CUSTVAT = ?";
                isFirst = false;
            }
            if (password != null) {
                sql += isFirst ? "" : ",";
                sql += " S_PASSWORD = ?";
                isFirst = false;
            }
            if (email != null) {
                sql += isFirst ? "" : ",";
                sql += " S_EMAIL = ?";
                isFirst = false;
            }
            if (longitude != null) {
                sql += isFirst ? "" : ",";
                sql += " S_LONGITUDE = ?";
                isFirst = false;
            }
            if (latitude != null) {
                sql += isFirst ? "" : ",";
                sql += " S_LATITUDE = ?";
                isFirst = false;
            }
            if (username != null) {
                sql += isFirst ? "" : ",";
                sql += " S_USERNAME = ?";
                isFirst = false;
            }
            // IS_CENTRAL, IS_ESHOP and the WHERE clause are always appended, so both flags are
            // overwritten on every call. If every optional argument is null, isFirst is still true
            // and no comma is added, giving UPDATE SHOPS SET IS_CENTRAL = ?, IS_ESHOP = ? WHERE
            // S_ID = ?.
            sql += isFirst ? "" : ",";//Mandatory Fields to wrap up
            sql += " IS_CENTRAL = ?, IS_ESHOP = ? WHERE S_ID = ?";

            logger.debug(" => sql:" + sql);
            Connection conn = pi.getConnection();
            ps = conn.prepareStatement(sql);
            // Parameters must be bound in exactly the field order used to build the SET clause.
            // Example: with only name and vat non-null, the SQL is UPDATE SHOPS SET S_SEARCHNAME =
            // ?, S_CUSTVAT = ?, IS_CENTRAL = ?, IS_ESHOP = ? WHERE S_ID = ?. idx is then 1 for
            // name, 2 for vat, 3 and 4 for the flags and 5 for storeId.
            int idx = 1;
            if (companyId != null) {
                logger.debug(" " + idx + ":" + companyId);
                ps.setString(idx++, companyId);
            }
            if (gCode != null) {
                logger.debug(" " + idx + ":" + gCode);
                ps.setString(idx++, gCode);
            }
            if (customerId != null) {
                logger.debug(" " + idx + ":" + customerId);
                ps.setString(idx++, customerId);
            }
            if (name != null) {
                logger.debug(" " + idx + ":" + name);
                ps.setString(idx++, name);
            }
            if (customerName != null) {
                logger.debug(" " + idx + ":" + customerName);
                ps.setString(idx++, customerName);
            }
            if (address != null) {
                logger.debug(" " + idx + ":" + address);
                ps.setString(idx++, address);
            }
            if (zipCode != null) {
                logger.debug(" " + idx + ":" + zipCode);
                ps.setString(idx++, zipCode);
            }
            if (phone != null) {
                logger.debug(" " + idx + ":" + phone);
                ps.setString(idx++, phone);
            }
            if (fax != null) {
                logger.debug(" " + idx + ":" + fax);
                ps.setString(idx++, fax);
            }
            if (vat != null) {
                logger.debug(" " + idx + ":" + vat);
                ps.setString(idx++, vat);
            }
            if (password != null) {
                // The password is masked in the debug log, while the real value is still bound to
                // the statement.
                logger.debug(" " + idx + ":" + "****");
                ps.setString(idx++, password);
            }
            if (email != null) {
                logger.debug(" " + idx + ":" + email);
                ps.setString(idx++, email);
            }
            if (longitude != null) {
                logger.debug(" " + idx + ":" + longitude);
                ps.setString(idx++, longitude);
            }
            if (latitude != null) {
                logger.debug(" " + idx + ":" + latitude);
                ps.setString(idx++, latitude);
            }
            if(username != null) {
                logger.debug(" " + idx + ":" + username);
                ps.setString(idx++, username);
            }
            // These three binds always come last, matching the fixed tail appended after the
            // optional columns.
            ps.setBoolean(idx++, isCentral);
            ps.setBoolean(idx++, isEshop);
            ps.setInt(idx++, storeId);
            ps.executeUpdate();
            // The row is read back before the commit, so the returned Store reflects the update.
            // The result is null if storeId matched no row.
            store = getStore(storeId);
            pi.commitConnection();
        } catch (SQLException e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        } finally {
            if(ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    throw new StoreException(e);
                }
            }
        }
        return store;
    }

    /**
     * Update ONLY the customer defined information on a Cosmote POS, that is the name, password and vat number, 
     * and NOT the username and G-CODE.
     */
    public Store updateCosmoteStore(int storeId, String name, String password, String vat) throws StoreException {
        // Update the shop
        return updateStore(storeId, null, null, null, name, null, null, null, null, null, vat, password, false, false, null, null, null, null);
    }

    /**
     * Create a new shop of Cosmote type.
     */
    public Store createCosmoteStore(String username, String name, String password, String vat) throws StoreException {
        // Create a fake customer ID (e.g. COSMO_<timestamp>)
        String fakeCustomerId = "COSMO_" + String.valueOf(new Date().getTime());
        // Passes the fixed literal as both company id and gcode, and leaves the address and
        // contact columns null. Both flags are false, and the customer id is a fixed prefix
        // followed by the current epoch milliseconds.
        return createStore("COSMOTE", "COSMOTE", fakeCustomerId, name, null, null, null, null, null, vat, password, false, false, null, null, null, username);
    }
    
    /** Returns the current value of the store id sequence */
    public int getMaxId() throws StoreException {
        PreparedStatement pstmt = null;
        try {
            // CURRVAL is defined only after NEXTVAL has been used on SEQ_S_ID in the same database
            // session. This query therefore has to run on the connection that performed the
            // insert. DUAL is the one-row table used for such selects.
            pstmt = pi.getConnection().prepareStatement("SELECT SEQ_S_ID.CURRVAL FROM DUAL");
            ResultSet rs = pstmt.executeQuery();
            // The result of next() is not checked. If no row came back, getInt throws
            // SQLException, which becomes StoreException.
            rs.next();
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new StoreException(e);
        } finally {
            if(pstmt != null){
                try {
                    pstmt.close();
                } catch(SQLException e) {
                    // Here a failure while closing is only logged, so it does not replace the
                    // returned value or the exception already thrown.
                    logger.error("Cannot fix everything!");
                }            
            }
        }
    }

    /**
     * Gets stores depending on their sort order.
     */
    public List getStores(int sort, boolean descending, int type) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM SHOPS");

            // type 1 (IS_CENTRAL) excludes shops with the fixed special gcode, 2 keeps only those
            // shops, and any other value applies no filter.
            switch(type) {
                // All but Cosmote shops
                case IS_CENTRAL:
                    sql.append(" WHERE S_GCODE <> 'COSMOTE'");
                    break;
                // Cosmote shops only
                case 2:
                    sql.append(" WHERE S_GCODE = 'COSMOTE'");
                    break;
                default:
                    break;
            }

            // Example: sort = SORT_NAME, descending = true and type = 2 yield SELECT * FROM SHOPS
            // WHERE S_GCODE = the literal ORDER BY S_SEARCHNAME DESC. With sort = NO_SORT the rows
            // come back in database order.
            if(sort != NO_SORT) {
                sql.append(" ORDER BY");
                switch(sort) {
                    case SORT_GCODE:
                        sql.append(" S_GCODE");
                        break;
                    case SORT_NAME:
                        sql.append(" S_SEARCHNAME");
                        break;
                    case SORT_ADDRESS:
                        sql.append(" S_CUSTADDR");
                        break;
                    default:
                        sql.append(" S_GCODE");
                        break;
                }
                if (descending) {
                    sql.append(" DESC");
                } else {
                    sql.append(" ASC");
                }
            }        
            // Only fixed column names and literals are concatenated into this SQL, so the
            // statement has no parameters to bind.
            PreparedStatement ps = conn.prepareStatement(sql.toString());
            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) results.add(new Store(pi, rs));
            ps.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Authenticates a store.
     */
    public Store authenticateStore(int id, String password) throws StoreException, AuthenticationException {
       try {
            PreparedStatement ps = pi.getConnection().
                prepareStatement("SELECT * FROM SHOPS WHERE S_ID = ? AND LOWER(S_GCODE) = LOWER(?)");
            ps.setInt(1, id);
            ps.setString(2, password);
            ResultSet rs = ps.executeQuery();
            Store result = null;
            if (rs.next()) result = new Store(pi, rs);
            // The statement is closed before the not-found check, so throwing
            // AuthenticationException below does not skip the close.
            ps.close();
            // If result if null => shop not found, therefore throw exception
            if (result == null) throw new AuthenticationException();       
            return result;
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public Store authenticateCosmoteStore(String username, String password) throws StoreException, AuthenticationException {
        // result stays null until a row matches. After the finally block has closed the statement,
        // a null result becomes AuthenticationException rather than a null return.
        Store result = null;
        PreparedStatement ps = null;
        try {
            // Username and password must both equal the stored values, compared by SQL equality,
            // on a shop with the fixed special gcode.
            ps = pi.getConnection().prepareStatement("SELECT * FROM SHOPS WHERE S_GCODE = 'COSMOTE' AND S_USERNAME = ? AND S_PASSWORD = ?");
            ps.setString(1, username);
            ps.setString(2, password);
            ResultSet rs = ps.executeQuery();
            if(rs.next())
                result = new Store(pi, rs);
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if(ps != null){
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.error("Cannot fix everything!");
                }
            }
        }
        // if result is null, then it didn't manage to be found
        if (result == null) throw new AuthenticationException();
        return result;
    }

    /**
     * Gets all prefectures.
     */
    public List getPrefectures() throws StoreException {
        try {
            // Lists every region in POSTCODES whether or not any shop lies in it, without repeats
            // and in sorted order.
            PreparedStatement sSelectPrefectures = pi.getConnection().
                prepareStatement("SELECT DISTINCT PC_REGION FROM POSTCODES ORDER BY PC_REGION");
            ResultSet rs = sSelectPrefectures.executeQuery();
            ArrayList results = new ArrayList();
            while (rs.next()) results.add(rs.getString("PC_REGION")); 
            sSelectPrefectures.close(); 
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }


    /**
     * Gets all cities in the chosen prefecture.
     */
    public List getCities(String prefecture) throws StoreException {
        try {
            // The join with SHOPS on post code limits the result to cities in the chosen region
            // that have at least one shop. DISTINCT removes the repeats the join produces.
            PreparedStatement sSelectCities = pi.getConnection().
                prepareStatement("SELECT DISTINCT PC_CITY FROM POSTCODES JOIN SHOPS ON PC_CODE = S_CUSTZIP  WHERE PC_REGION = ? ORDER BY PC_CITY");
            sSelectCities.setString(1, prefecture);
            ResultSet rs = sSelectCities.executeQuery();
            ArrayList results = new ArrayList();
            while (rs.next()) results.add(rs.getString("PC_CITY")); 
            sSelectCities.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Gets all post codes in the chosen prefecture-city pair.
     */
    public List getPostCodes(String prefecture, String city) throws StoreException {
        try {
            // There is no DISTINCT or ORDER BY, so duplicate codes in POSTCODES appear as returned
            // and the order is left to the database. An unknown region-city pair gives an empty
            // list.
            PreparedStatement sSelectPostCodes = pi.getConnection().
                prepareStatement("SELECT PC_CODE FROM POSTCODES WHERE PC_REGION = ? AND PC_CITY = ?");
            sSelectPostCodes.setString(1, prefecture);
            sSelectPostCodes.setString(2, city);
            ResultSet rs = sSelectPostCodes.executeQuery();
            ArrayList results = new ArrayList();
            while (rs.next()) results.add(rs.getString("PC_CODE")); 
            sSelectPostCodes.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }


    /**
     * Finds the stores whose post code lies in the chosen prefecture-city pair.
     */
    public List findStores(String prefecture, String city, int sort, boolean descending) throws StoreException {
        ArrayList results = new ArrayList();
        if((prefecture == null) || (city == null)) return results; // cannot execute the query without both prefecture and city
        try {
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT * FROM SHOPS WHERE S_CUSTZIP IN ");
            // The subquery selects every post code of the region-city pair, so shops are matched
            // on S_CUSTZIP. Region and city are bound as parameters 1 and 2.
            sql.append("(SELECT PC_CODE FROM POSTCODES WHERE PC_REGION = ? AND PC_CITY = ?) ");
            sql.append("ORDER BY");
            // Unlike getStores, an ORDER BY is always added here. SORT_NAME with descending false
            // gives ORDER BY S_SEARCHNAME ASC, and NO_SORT (-1) hits the default, giving ORDER BY
            // S_GCODE.
            switch(sort) {
                case SORT_GCODE:
                    sql.append(" S_GCODE");
                    break;
                case SORT_NAME:
                    sql.append(" S_SEARCHNAME");
                    break;
                case SORT_ADDRESS:
                    sql.append(" S_CUSTADDR");
                    break;            
                default:
                    sql.append(" S_GCODE");
                    break;
            }
            if (descending) {
                sql.append(" DESC");
            } else {
                sql.append(" ASC");
            }
            // Each matching row becomes a Store. If no shop falls in the pair, the list stays
            // empty.
            PreparedStatement sFindStores = pi.getConnection().prepareStatement(sql.toString());
            sFindStores.setString(1, prefecture);
            sFindStores.setString(2, city);
            ResultSet rs = sFindStores.executeQuery();
            while (rs.next()) results.add(new Store(pi, rs));
            sFindStores.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
}
