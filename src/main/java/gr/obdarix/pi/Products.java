/*
 * Reads and writes products, product sets, loan offers, VAT codes and shops in a relational
 * database, always through the shared ProductInformer, which supplies the connection, commit and
 * rollback, the current user, the attribute catalogue and the sync settings. Read methods run one
 * query and wrap each row in a Product, ProductSet or Loan, turning any failure into a
 * StoreException. Several writes are split into steps that only issue statements (doCreateProduct,
 * the package-level createProductSet, deleteAttributeValues) and public wrappers that commit on
 * success and roll back on any exception, so the steps of one call share one transaction. Several
 * bulk updates log and swallow their errors instead of throwing, and one method copies VAT codes
 * and shops from an ERP source into local tables.
 */
package gr.obdarix.pi;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Products implements PIConstants {
    private static final Logger logger = Logger.getLogger(Products.class);
    /**
     * Every method reaches the database, transaction control, user rights and attributes through
     * this informer, so the class holds no connection of its own.
     */
    ProductInformer pi;
    /**
     * Attribute id whose text value in ATTRIBUTEVALS holds a product's ERP code; the ERP-code
     * lookup filters on it.
     */
    private static final int ERP_CODE_ATTRIBUTE_ID = 3;
    /**
     * Values written to P_ACTIVE by activateProducts (1) and deactivateProducts (0).
     */
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_INACTIVE = 0;

    public Products(ProductInformer pi) {
        this.pi = pi;
    }

    /**
     * Returns null when no row has this id; the whole PRODUCTS row is handed to the Product
     * constructor to read its columns.
     */
    public Product getProduct(int id) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM PRODUCTS WHERE P_ID = ?");
            ps.setInt(1, id);
            Product result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new Product(pi, rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Finds the product whose ERP-code attribute value equals erpCode, returning null when none
     * matches.
     */
    public Product getProduct(String erpCode) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM PRODUCTS WHERE P_ID IN (SELECT AV_PRODUCT FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? AND AV_TEXTVAL = ?)");
            ps.setInt(1, ERP_CODE_ATTRIBUTE_ID);
            ps.setString(2, erpCode);

            Product result = null;
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new Product(pi, rs);
            }
            // A second matching row means two products share the ERP code.
            if (rs.next()) {
                ps.close();
                throw new DuplicateErpCodeException("Duplicate erp code <" + erpCode + "> !");
            }
            ps.close();
            return result;
        } catch (DuplicateErpCodeException e) {
            throw e;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Rows come back in the order the database returns them, not the order of ids, and ids with no
     * product are simply absent from the list.
     */
    public List getProducts(int[] ids) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            // One placeholder is appended per id, then bound in order; for ids {5, 9, 12} the
            // query ends in "IN (?,?,?)" with parameters 1 to 3 set to 5, 9 and 12.
            StringBuffer query = new StringBuffer("SELECT * FROM PRODUCTS WHERE P_ID IN (");
            for (int i = 0; i < ids.length; i++) {
                if (i != 0) {
                    query.append(",");
                }
                query.append("?");
            }
            query.append(")");
            PreparedStatement ps = conn.prepareStatement(query.toString());
            for (int i = 0; i < ids.length; i++) {
                ps.setInt(i + 1, ids[i]);
            }

            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Product p =new Product(pi, rs);
                results.add(p);                
            }
            ps.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
    
    /**
     * DISTINCT makes a product with several PRODUCTPLANS rows appear only once in the list.
     */
    public List getProductsWithPlans() throws StoreException {
        try {
            Connection conn = pi.getConnection();
            StringBuffer query = new StringBuffer("SELECT DISTINCT P.* FROM PRODUCTS P JOIN PRODUCTPLANS PPL ON P_ID = PPL_PRODUCT");
            PreparedStatement ps = conn.prepareStatement(query.toString());

            LinkedList results = new LinkedList();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Product p =new Product(pi, rs);
                results.add(p);              
            }
            ps.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }
    

    /**
     * Transaction wrapper around doCreateProduct: the insert and the attribute writes are
     * committed together, or rolled back together if any of them throws.
     */
    public Product createProduct(Map attributeValues, int visibility) throws StoreException {
        try {
            Product newProd = doCreateProduct(attributeValues, visibility);
            pi.commitConnection();
            return newProd;
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Issues the statements without committing, so the caller owns the transaction; the product is
     * inserted with only its visibility and a database timestamp, and everything else arrives
     * through the attribute values.
     */
    Product doCreateProduct(Map attributeValues, int visibility) throws SQLException, StoreException, IOException {
        Connection conn = pi.getConnection();
        PreparedStatement psInsert = conn.prepareStatement("INSERT INTO PRODUCTS (P_VISIBILITY, P_MODIFIED) VALUES (?, SYSTIMESTAMP)");
        psInsert.setInt(1, visibility);
        psInsert.executeUpdate();
        psInsert.close();

        // The new id is read back as the sequence's current value on the same connection, so the
        // insert must have drawn a value from SEQ_P_ID in this session for the following lookup to
        // find the new row.
        PreparedStatement psSelectId = conn.prepareStatement("SELECT SEQ_P_ID.CURRVAL FROM DUAL");
        ResultSet rs = psSelectId.executeQuery();
        rs.next();
        int newId = rs.getInt(1);
        rs.close();
        psSelectId.close();

        Product newProd = getProduct(newId);
        if (newProd == null) {
            throw new StoreException("New product is null!");
        }
        // The attribute values are written only after the product row exists and has been loaded,
        // because they belong to that product.
        newProd.updateAttributeValues(attributeValues);

        return newProd;
    }

    /**
     * Inserts either an attached set or a named set without committing, then reloads the new row
     * by the id read from SEQ_PS_ID.
     */
    ProductSet createProductSet(Product product, Attribute attribute, String description, boolean active, Date startDate, Date endDate, Integer flagSet) throws SQLException, StoreException {
        PreparedStatement psInsert = pi.getConnection().prepareStatement(
                "INSERT INTO PRODUCTSETS (PS_PRODUCT, PS_ATTRIBUTE, PS_DESCRIPTION, PS_ACTIVE, PS_STARTDATE, PS_ENDDATE, PS_VISIBILITY) VALUES (?,?,?,?,?,?,?)");

        // With both a product and an attribute the set is attached to them and every descriptive
        // column stays null; if either is null the named form is used, which needs non-null dates
        // and flagSet for the bindings to succeed.
        if (product != null && attribute != null) {
            psInsert.setInt(1, product.getId());
            psInsert.setInt(2, attribute.getId());
            psInsert.setNull(3, java.sql.Types.VARCHAR);
            psInsert.setNull(4, java.sql.Types.NUMERIC);
            psInsert.setNull(5, java.sql.Types.DATE);
            psInsert.setNull(6, java.sql.Types.DATE);
            psInsert.setNull(7, java.sql.Types.NUMERIC);
        } else {
            psInsert.setNull(1, java.sql.Types.NUMERIC);
            psInsert.setNull(2, java.sql.Types.NUMERIC);
            psInsert.setString(3, description);
            psInsert.setBoolean(4, active);
            psInsert.setDate(5, new java.sql.Date(startDate.getTime()));
            psInsert.setDate(6, new java.sql.Date(endDate.getTime()));
            psInsert.setInt(7, flagSet);
        }
        psInsert.executeUpdate();
        psInsert.close();

        // As with products, the id of the new set is the sequence's current value in this session,
        // which is then used to load the set back.
        PreparedStatement psSelectId = pi.getConnection().prepareStatement("SELECT SEQ_PS_ID.CURRVAL FROM DUAL");
        ResultSet rs = psSelectId.executeQuery();
        rs.next();
        int newId = rs.getInt(1);
        psSelectId.close();

        ProductSet newProdSet = getProductSet(newId);
        if (newProdSet == null) {
            throw new StoreException("New product set is null!");
        }
        return newProdSet;
    }

    /**
     * Named sets are those with a description; activeOnly keeps only PS_ACTIVE = 1 and a non-null
     * flagSet keeps only that visibility.
     */
    public List getNamedProductSets(boolean activeOnly, Integer flagSet) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            String query = activeOnly ? "SELECT * FROM PRODUCTSETS WHERE PS_DESCRIPTION IS NOT NULL AND PS_ACTIVE = 1 "
                    : "SELECT * FROM PRODUCTSETS WHERE PS_DESCRIPTION IS NOT NULL";
            // For activeOnly true and flagSet 2 the query ends "PS_ACTIVE = 1  AND PS_VISIBILITY =
            // 2"; the number is appended as text rather than bound.
            if (flagSet != null) {
                query = query + " AND PS_VISIBILITY = " + flagSet.intValue();
            }
            logger.debug(query);
            PreparedStatement psSelect = conn.prepareStatement(query);
            ResultSet rs = psSelect.executeQuery();
            List results = new LinkedList();
            while (rs.next()) {
                results.add(new ProductSet(pi, rs));
            }
            psSelect.close();
            return results;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Creates a named set (null product and attribute select the named form) and fills it with
     * productIds in one transaction; a null productIds leaves the set empty.
     */
    public ProductSet createProductSet(String name, boolean active, Date startDate, Date endDate, int[] productIds, Integer flagSet) throws StoreException {
        try {
            ProductSet result = createProductSet(null, null, name, active, startDate, endDate, flagSet);
            if (productIds != null)
                result.doUpdateItems(productIds);
            pi.commitConnection();
            return result;
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }

    /**
     * Returns TRUE only after committing; any failure is rolled back and thrown. An unknown id
     * gives a null set, so with non-null products the call fails, while null products just commits
     * nothing.
     */
    public Boolean updateProductSetItems(int productSetId, int[] products) throws StoreException {
        try {
            ProductSet productSet = getProductSet(productSetId);
            if (products != null)
                productSet.doUpdateItems(products);
            pi.commitConnection();
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
        return Boolean.TRUE;
    }

    /**
     * Returns null when no set has this id.
     */
    public ProductSet getProductSet(int id) throws StoreException {
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT * FROM PRODUCTSETS WHERE PS_ID = ?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            ProductSet result = null;
            if (rs.next()) {
                result = new ProductSet(pi, rs);
            }
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Builds a loan offer from the price including VAT; returns null for small prices when no
     * payment count is given, and also when LOANS has no row for the chosen count.
     */
    public Loan getLoan(double price, int nonInterestPayments, int payments, double vat) throws StoreException {
        // vat is a multiplier such as the one calcVat returns, so price 100 with vat 1.24 becomes
        // 124.
        price *= vat;
        // Interest-free offers skip the database: price 124 over 4 payments gives 31 per payment
        // with "0%" rates.
        if (nonInterestPayments != 0) {
            return new Loan(price / nonInterestPayments, nonInterestPayments, true, "0%", "0%");
        } else if (payments == 0) {
            if (price > 120) {
                payments = 36;
            } else if (price > 60) {
                payments = 24;
            } else {
                return null;
            }
        }
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT LOAN_MONTHS, LOAN_FACTOR, LOAN_BANK, LOAN_RATE, LOAN_EPE_RATE FROM LOANS WHERE LOAN_MONTHS = ?");
            ps.setInt(1, payments);
            ResultSet rs = ps.executeQuery();
            Loan result = null;
            if (rs.next()) {
                // Instalment is factor times price over payments, rounded to cents: factor 1.1,
                // price 124 and 36 payments give 136.4 / 36 = 3.7888…, so 3.79.
                double paymentAmount = Math.round(rs.getDouble("LOAN_FACTOR") * price / payments * 100) / 100.0;
                result = new Loan(paymentAmount, payments, false, rs.getString("LOAN_RATE"), rs.getString("LOAN_EPE_RATE"));
            }
            rs.close();
            ps.close();
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Returns a Loan information. Starting at 12 months, the number of
     * payments is lowered until the monthly amount reaches 10.
     * 
     * @param price -
     *            price of loan
     * @param nonInterestPayments -
     *            not used
     * @param payments -
     *            not used, the search always starts at 12
     * @param vat -
     *            vat
     * @param loanType -
     *            loan type (if loanType is -1 then any type is taken)
     * @return the loan, or null if the price with vat is below 20
     * @throws StoreException
     */
    public Loan getCosmoteLoan(double price, int nonInterestPayments, int payments, double vat, int loanType) throws StoreException {
        Loan result = null;

        // Price is scaled by the VAT multiplier before the minimum check, so the limit of 20
        // applies to the price including VAT.
        price *= vat;

        if (price < 20) {
            return null;
        } else {
            // The requested count is overwritten; the search always begins at 12 months.
            payments = 12;
        }

        Connection conn = pi.getConnection();
        PreparedStatement ps = null;
        try {
            String sql = "SELECT CL_MONTHS, CL_FACTOR, CL_RATE, CL_EPE_RATE " + " FROM COSMOTE_LOANS " + " WHERE CL_MONTHS = ?";

            logger.debug(sql);

            if (loanType != -1)
                sql += " AND CL_TYPE = ?";
            double paymentAmount = 0;
            String rate = "", epeRate = "";

            ps = conn.prepareStatement(sql);
            // One prepared statement is reused for every month tried; the loop stops at the first
            // count whose instalment is at least 10 or once payments drops to 0. Price 100 with
            // factor 1.0 gives 8.33 at 12, 9.09 at 11 and 10.0 at 10, so 10 payments are offered.
            do {
                ps.setInt(1, payments);
                logger.debug(" => set payments param: " + payments);
                if (loanType != -1)
                    ps.setInt(2, loanType);
                ResultSet rs = ps.executeQuery();
                // A month with no row leaves paymentAmount and the rates from the last month that
                // had one, or 0 and empty strings if none has matched yet.
                if (rs.next()) {
                    paymentAmount = Math.round(rs.getDouble("CL_FACTOR") * price / payments * 100) / 100.0;
                    logger.debug(" => paymentsAmount: " + paymentAmount);
                    rate = rs.getString("CL_RATE");
                    epeRate = rs.getString("CL_EPE_RATE");
                }
                rs.close();
            } while (paymentAmount < 10 && --payments > 0);
            // payments holds the count at which the loop stopped, which is 0 if no month ever
            // reached an instalment of 10.
            result = new Loan(paymentAmount, payments, false, rate, epeRate);
            return result;
        } catch (Exception e) {
            throw new StoreException(e);
        } finally {
            if (ps != null)
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.error(e.getMessage(), e);
                }
        }
    }

    /**
     * Lists the loan terms in months, ascending, as Integer objects; these are the counts getLoan
     * can find rows for.
     */
    public LinkedList getLoans() throws StoreException {
        LinkedList loans = new LinkedList();
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("SELECT LOAN_MONTHS FROM LOANS ORDER BY LOAN_MONTHS");
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                loans.add(new Integer(rs.getInt("LOAN_MONTHS")));
            }
            ps.close();
            return loans;
        } catch (Exception e) {
            throw new StoreException(e);
        }
    }

    /**
     * Replaces all local VAT codes with the ERP ones and applies the ERP shop changes, committing
     * both in one transaction; it returns true on success and otherwise throws, so false is never
     * returned.
     */
    public boolean syncShopsAndVatWithErp() throws StoreException {
        boolean result = false;
        // The right is checked before any connection or statement is touched.
        pi.getUser().checkRight("syncWithErp");
        Connection conn = pi.getConnection();
        Connection syncConn = null;

        // Sync type "jdbc" reads the ERP tables over a separate connection; any other type reads
        // from the local connection, where "views" selects the local views. Only these two values
        // prepare source statements, so another type leaves them null and the call fails and is
        // rolled back.
        if (pi.getSyncType().equals("jdbc")) {
            syncConn = pi.getSapConnection();
        } else {
            syncConn = conn; // views are read through the local connection
        }
        try {
            PreparedStatement psSapVATs = null;
            System.out.println("************************ 111");
            if (pi.getSyncType().equals("views")) {
                psSapVATs = syncConn.prepareStatement("SELECT BUKRS, TAXM1, TAXK1, VATPCT FROM SAP_VATCODES");
            } else if (pi.getSyncType().equals("jdbc")) {
                psSapVATs = syncConn.prepareStatement("SELECT BUKRS, TAXM1, TAXK1, VATPCT FROM SAPGMP.ZGM_10_VAT");
            }
            System.out.println("************************ 222");
            PreparedStatement psInsVat = conn
                    .prepareStatement("INSERT INTO VATCODES (VC_COMPID, VC_PRODVAT, VC_CUSTVAT, VC_VALUE) VALUES (?, ?, ?, ?)");
            PreparedStatement psDelVatTable = conn.prepareStatement("DELETE FROM VATCODES");

            // clean vatcodes in ecom db
            psDelVatTable.executeUpdate();
            psDelVatTable.close();
            // All local VAT codes have already been deleted in this transaction, so the table ends
            // up holding exactly the source rows; a failure while copying rolls the delete back as
            // well.
            ResultSet rsSapVATs = psSapVATs.executeQuery();
            while (rsSapVATs.next()) {
                logger.debug("Getting VAT record FROM SAP : <" + rsSapVATs.getString("BUKRS") + "> <" + rsSapVATs.getString("TAXM1") + "> <"
                        + rsSapVATs.getString("TAXK1") + "> <" + rsSapVATs.getInt("VATPCT") + ">");
                psInsVat.setString(1, rsSapVATs.getString("BUKRS"));
                psInsVat.setString(2, rsSapVATs.getString("TAXM1"));
                psInsVat.setString(3, rsSapVATs.getString("TAXK1"));
                psInsVat.setInt(4, rsSapVATs.getInt("VATPCT"));
                psInsVat.executeUpdate();
            }
            psInsVat.close();
            psSapVATs.close();

            // Insert-update-delete from SAP shop information
            PreparedStatement psSapShops = null;

            // Both sources expose the same column names, so one loop below handles either.
            if (pi.getSyncType().equals("jdbc")) {
                // read shops directly from SAP over jdbc
                psSapShops = syncConn.prepareStatement("SELECT CMPNGS04, CUSTGS04, GCODGS04, STATGS04, NAM2GS04, NAMEGS04, ADDRGS04, TAXKGS04, "
                        + "PHN1GS04, FAXNGS04, AFPAGS04 FROM SAPGMP.ZGM_10_KNA1");
            } else if (pi.getSyncType().equals("views")) {
                // read shops from the SAP view
                psSapShops = syncConn.prepareStatement("SELECT CMPNGS04, CUSTGS04, GCODGS04, STATGS04, NAM2GS04, NAMEGS04, ADDRGS04, TAXKGS04, "
                        + "PHN1GS04, FAXNGS04, AFPAGS04 FROM SAP_SHOPS");
            }

            PreparedStatement psCheckShop = conn.prepareStatement("SELECT COUNT(*) FROM SHOPS WHERE S_CUSTID=?");
            PreparedStatement psInsShop = conn
                    .prepareStatement("INSERT INTO SHOPS (S_COMPID, S_CUSTID, S_GCODE, S_SEARCHNAME, S_CUSTNAME, S_CUSTADDR, S_CUSTZIP, S_CUSTTEL, S_CUSTFAX, S_CUSTVAT, S_PASSWORD, IS_ESHOP) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
            PreparedStatement psDelShop = conn.prepareStatement("DELETE FROM SHOPS WHERE S_CUSTID=?");
            PreparedStatement psUpdShop = conn
                    .prepareStatement("UPDATE SHOPS SET S_COMPID=?, S_SEARCHNAME=?, S_CUSTNAME=?, S_CUSTADDR=?, S_CUSTZIP=?, S_CUSTTEL=?, S_CUSTFAX=?, S_CUSTVAT=?, S_GCODE=? WHERE S_CUSTID=?");

            ResultSet rsSapShops = psSapShops.executeQuery();
            // Each source row is matched to a local shop by customer id through a count query; its
            // status decides what happens.
            while (rsSapShops.next()) {
                int flag = rsSapShops.getInt("STATGS04");
                String compId = rsSapShops.getString("CMPNGS04"), custId = rsSapShops.getString("CUSTGS04"), gcode = rsSapShops.getString("GCODGS04");
                String sName = rsSapShops.getString("NAM2GS04"), cName = rsSapShops.getString("NAMEGS04"), addr = rsSapShops.getString("ADDRGS04");
                String zip = rsSapShops.getString("TAXKGS04"), tel = rsSapShops.getString("PHN1GS04"), fax = rsSapShops.getString("FAXNGS04");
                String vat = rsSapShops.getString("AFPAGS04");

                logger.debug("Got Shop FROM SAP : <" + compId + "> <" + custId + "> <" + gcode + "> <" + sName + "> <" + cName + "> <" + addr
                        + "> <" + zip + "> <" + tel + "> <" + fax + "> <" + vat + ">");
                psCheckShop.setString(1, custId);
                ResultSet rsCheck = psCheckShop.executeQuery();
                rsCheck.next();
                // For an existing shop, status 1 updates every column except password and
                // IS_ESHOP, and status 2 or 3 deletes it; for a missing shop only status 1
                // inserts, so other statuses are ignored.
                if (rsCheck.getInt(1) > 0) {
                    if (flag == 1) {
                        psUpdShop.setString(1, compId);
                        psUpdShop.setString(2, sName);
                        psUpdShop.setString(3, cName);
                        psUpdShop.setString(4, addr);
                        psUpdShop.setString(5, zip);
                        psUpdShop.setString(6, tel);
                        psUpdShop.setString(7, fax);
                        psUpdShop.setString(8, vat);
                        psUpdShop.setString(9, gcode);
                        psUpdShop.setString(10, custId);
                        psUpdShop.executeUpdate();
                        logger.debug(" ==> UPDATE OCCURED!");
                    } else if (flag == 2 || flag == 3) {
                        psDelShop.setString(1, custId);
                        psDelShop.executeUpdate();
                        logger.debug(" ==> DELETE OCCURED!");
                    }
                } else if (flag == 1) {
                    // A new shop gets gcode as both its gcode and its S_PASSWORD, TAXKGS04 goes
                    // into S_CUSTZIP as in the update, and IS_ESHOP is set to 1.
                    psInsShop.setString(1, compId);
                    psInsShop.setString(2, custId);
                    psInsShop.setString(3, gcode);
                    psInsShop.setString(4, sName);
                    psInsShop.setString(5, cName);
                    psInsShop.setString(6, addr);
                    psInsShop.setString(7, zip);
                    psInsShop.setString(8, tel);
                    psInsShop.setString(9, fax);
                    psInsShop.setString(10, vat);
                    psInsShop.setString(11, gcode);
                    psInsShop.setInt(12, 1);
                    psInsShop.executeUpdate();
                    logger.debug(" ==> INSERT OCCURED!");
                }
            }
            psCheckShop.close();
            psInsShop.close();
            psUpdShop.close();
            psDelShop.close();
            psSapShops.close();
            // One commit covers the VAT replacement and all shop changes.
            pi.commitConnection();
            result = true;
        } catch (Exception e) {
            // Followed at once by the throw, so the false value is never returned.
            result = false;
            pi.rollbackConnection();
            throw new StoreException(e);
        }
        return result;
    }

    /**
     * Counts named sets with this description and visibility; currentPrdSet, when not 0, is the
     * set being edited and is left out so it doesn't count as its own duplicate.
     */
    public Boolean checkProductSetExists(String name, int flag, int currentPrdSet) throws SQLException {
        logger.debug("checkProductSetExists(" + name + "," + flag + "," + currentPrdSet + ")");
        int recs = 0;
        String sql = "SELECT COUNT(*) FROM PRODUCTSETS WHERE PS_DESCRIPTION IS NOT NULL AND PS_DESCRIPTION = ? AND PS_VISIBILITY = ?";

        // 0 means no set is being edited, so the id condition and its third parameter are both
        // left out; the two checks must agree or the bindings won't match the placeholders.
        if (currentPrdSet != 0) {
            sql += " AND PS_ID <> ?";
        }
        logger.debug("sql" + sql);

        Connection conn = pi.getConnection();
        PreparedStatement psSelect = conn.prepareStatement(sql);

        psSelect.setString(1, name);
        logger.debug("binding PS_DESCRIPTION to:" + name);

        psSelect.setInt(2, flag);
        logger.debug("binding PS_VISIBILITY to:" + flag);

        if (currentPrdSet != 0) {
            logger.debug("binding PS_ID to:" + currentPrdSet);
            psSelect.setInt(3, currentPrdSet);
        }

        ResultSet rs = psSelect.executeQuery();

        // COUNT(*) always yields one row, so recs ends as that count; for name "Summer", flag 1
        // and currentPrdSet 7 it counts other sets named "Summer" with visibility 1.
        while (rs.next()) {
            recs = rs.getInt(1);
        }
        psSelect.close();
        logger.debug("recs:" + recs);

        return (recs > 0) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Adds related-product links for each master in one batch and one transaction and returns the
     * products that got no new link, either because rights were refused or because nothing new was
     * inserted.
     */
    public Set insertRelatedProducts(HashMap products) throws StoreException {
        // HashMap products: Map<masterProduct, Set<relatedProductIDs> >
        Attribute attRel = pi.getAttributes().getAttribute("related");

        Set productsNotUpdated = new HashSet();
        try {
            String sql = "INSERT INTO PSPRODUCTS (PP_PRODUCTSET, PP_PRODUCT) VALUES (?, ?)";
            PreparedStatement psIns = pi.getConnection().prepareStatement(sql);
            Iterator i = products.keySet().iterator();
            while (i.hasNext()) {
                Product masterProduct = (Product) i.next();
                // Each key gets this informer before its rights check and its product-set lookups
                // run.
                masterProduct.setPi(pi);
                boolean oneRelatedUpdated = false;
                try {
                    masterProduct.checkRelateProductRights();
                } catch (InsufficientRightsException ire) {
                    logger.debug(" ==> USER IS NOT ALLOWED TO MODIFY PRODUCT <" + masterProduct.getErpCode() + "> OR CATEGORY");
                    productsNotUpdated.add(masterProduct);
                    continue;
                }
                logger.debug(" ==> USER IS ALLOWED TO MODIFY PRODUCT <" + masterProduct.getErpCode() + "> OR CATEGORY");

                // Values are Sets of Integer product ids; a non-Integer element fails the cast and
                // rolls the whole call back.
                Set relatedProducts = (Set) products.get(masterProduct);

                // The master's set for the "related" attribute is created when missing, so the
                // inserts always have a set id to point at.
                ProductSet psProduct = masterProduct.getProductSet(attRel);
                logger.debug(" => Iterating Product <" + masterProduct.getErpCode() + ">");
                if (psProduct == null) {
                    logger.debug(" #### product set does not exist ==> creating...");
                    psProduct = masterProduct.createProductSet(attRel, null);
                }
                Iterator j = relatedProducts.iterator();
                while (j.hasNext()) {
                    int relatedId = ((Integer) j.next()).intValue();
                    // An id already in the master's set is not inserted again.
                    if (psProduct.containsProduct(relatedId))
                        continue;
                    boolean hasUpdateRights = true;
                    // A related id is rights-checked only if it is also one of the map's keys; ids
                    // not among the keys are inserted without a check.
                    Iterator r = products.keySet().iterator();
                    while (r.hasNext()) {
                        Product p = (Product) r.next();
                        p.setPi(pi);
                        if (p.getId() == relatedId)
                            try {
                                p.checkRelateProductRights();
                            } catch (InsufficientRightsException ire) {
                                logger.debug(" ==> USER IS NOT ALLOWED TO MODIFY PRODUCT <" + p.getErpCode() + "> OR CATEGORY");
                                productsNotUpdated.add(p);
                                hasUpdateRights = false;
                            }
                    }
                    if (!hasUpdateRights)
                        continue;
                    // Inserts are only queued here; nothing reaches PSPRODUCTS until the batch
                    // runs after all masters.
                    psIns.setInt(1, psProduct.getId());
                    psIns.setInt(2, relatedId);
                    psIns.addBatch();
                    oneRelatedUpdated = true;
                    logger.debug("    ==> INSERT INTO PSPRODUCTS (PP_PRODUCTSET, PP_PRODUCT) VALUES (" + psProduct.getId() + ", " + relatedId + ")");
                }
                // A master whose related ids were all already present or refused counts as not
                // updated, even though its rights check passed.
                if (!oneRelatedUpdated) {
                    productsNotUpdated.add(masterProduct);
                }
            }
            // One batch runs for every master, then one commit; any error before the commit rolls
            // back the batch and any sets created on the way.
            psIns.executeBatch();
            psIns.close();

            pi.commitConnection();

        } catch (StoreException e) {
            pi.rollbackConnection();
            throw e;
        } catch (Exception e) {
            pi.rollbackConnection();
            throw new StoreException(e);
        }

        return productsNotUpdated;
    }

    /**
     * Deletes, across all products, every stock attribute value equal to one of the given strings;
     * errors are logged and rolled back, not thrown.
     */
    public void deleteAvailabilityAttributeValues(List values) throws StoreException {
        Attribute att = pi.getAttributes().getAttribute("stock");
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("DELETE FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ? AND AV_TEXTVAL = ?");
            // Without a "stock" attribute nothing is deleted, but the empty transaction is still
            // committed.
            if (att != null) {
                Iterator i = values.iterator();
                while (i.hasNext()) {
                    String value = (String) i.next();
                    ps.setInt(1, att.getId());
                    ps.setString(2, value);
                    ps.executeUpdate();
                }
            }
            ps.close();
            pi.commitConnection();
        } catch (Exception e) {
            logger.error(e);
            pi.rollbackConnection();
        }
    }

    /**
     * Transaction wrapper around deleteAttributeValues; a failure is logged and rolled back, never
     * reported to the caller.
     */
    public void deleteAttributeValuesForAllProducts(Attribute attribute) throws StoreException {
        try {
            deleteAttributeValues(attribute);
            pi.commitConnection();
        } catch (Exception e) {
            logger.error(e);
            pi.rollbackConnection();
        }
    }

    /**
     * Deletes this attribute's values for every product without committing, so the caller controls
     * the transaction; a null attribute deletes nothing.
     */
    public void deleteAttributeValues(Attribute attribute) throws Exception {
        Connection conn = pi.getConnection();
        PreparedStatement ps = conn.prepareStatement("DELETE FROM ATTRIBUTEVALS WHERE AV_ATTRIBUTE = ?");
        if (attribute != null) {
            ps.setInt(1, attribute.getId());
            ps.executeUpdate();
        }
        ps.close();
    }

    // Blanks the stock date of every product whose stock value is 'F' or 'N'.
    public void resetAvailabilityDate() throws Exception {
        Attribute attDate = pi.getAttributes().getAttribute("stock_date");
        Attribute attStock = pi.getAttributes().getAttribute("stock");
        try {
            logger.debug(" #### ===>Resetting Availability Dates!!!!!!!!");
            Connection conn = pi.getConnection();
            // The subquery picks the products by their stock value and the outer condition limits
            // the update to their stock-date rows, which get a single space rather than NULL.
            String sql = "UPDATE ATTRIBUTEVALS SET ATTRIBUTEVALS.AV_TEXTVAL = ' '  WHERE  "
                    + "AV_PRODUCT IN ( SELECT AV_PRODUCT FROM ATTRIBUTEVALS  WHERE ATTRIBUTEVALS.AV_ATTRIBUTE=?  AND ATTRIBUTEVALS.AV_TEXTVAL IN ('F','N') ) "
                    + "AND AV_ATTRIBUTE=? ";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, attStock.getId());
            ps.setInt(2, attDate.getId());
            ps.executeUpdate();
            ps.close();
            pi.commitConnection();
        } catch (Exception e) {
            logger.error(e);
            pi.rollbackConnection();
        }
    }

    /**
     * Renames one stock value across all products, such as every "A" becoming "B"; a missing
     * "stock" attribute makes it a no-op, and errors are logged and rolled back, not thrown.
     */
    public void updateAvailabilityAttributeValuesForAllProducts(String newValue, String oldValue) throws StoreException {
        Attribute att = pi.getAttributes().getAttribute("stock");
        try {
            Connection conn = pi.getConnection();
            PreparedStatement ps = conn.prepareStatement("UPDATE ATTRIBUTEVALS SET AV_TEXTVAL = ? WHERE AV_ATTRIBUTE = ? AND AV_TEXTVAL = ?");
            if (att != null) {
                ps.setString(1, newValue);
                ps.setInt(2, att.getId());
                ps.setString(3, oldValue);
                ps.executeUpdate();
            }
            ps.close();
            pi.commitConnection();
        } catch (Exception e) {
            logger.error(e);
            pi.rollbackConnection();
        }
    }

    /**
     * Only the first matching row is used, and a query failure is thrown as StoreException rather
     * than falling back to the default.
     */
    public double calcVat(int productId, String storeVat) throws StoreException {
        double vat = DEFAULT_VAT_RATE;
        if (storeVat != null && productId > 0) {
            try {
                Connection conn = pi.getConnection();
                // The join matches the product's vatCode value with a product VAT code. The result
                // is a multiplier: VC_VALUE 24 gives (100 + 24) / 100 = 1.24. If storeVat is null,
                // productId is 0 or less, or no row matches, the result is 1.23.
                PreparedStatement ps = conn
                        .prepareStatement("SELECT VC_VALUE FROM VATCODES JOIN ATTRIBUTEVALS ON AV_TEXTVAL = VC_PRODVAT JOIN ATTRIBUTES ON A_ID = AV_ATTRIBUTE WHERE AV_PRODUCT=? AND VC_CUSTVAT=? AND A_NAME=?");
                ps.setInt(1, productId);
                ps.setString(2, storeVat);
                ps.setString(3, "vatCode");
                logger.debug("SELECT VC_VALUE FROM VATCODES JOIN ATTRIBUTEVALS ON AV_TEXTVAL = VC_PRODVAT JOIN ATTRIBUTES ON A_ID = AV_ATTRIBUTE WHERE AV_PRODUCT=" + productId
                        + " AND VC_CUSTVAT='" + storeVat + "' AND A_NAME='vatCode'");
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    vat = (100 + rs.getInt("VC_VALUE")) / 100d;
                }
                ps.close();
            } catch (Exception e) {
                throw new StoreException(e);
            }
        }
        logger.debug(" ==>Returning VAT =" + vat);
        return vat;
    }
    
    /**
     * Same multiplier rule as calcVat, but the product VAT code is passed in instead of being read
     * from the product's vatCode attribute; productId only decides whether the lookup runs.
     * VC_VALUE 13 gives (100 + 13) / 100 = 1.13.
     */
    public double calcVat2(int productId, String storeVat, String productVat) throws StoreException {
        double vat = DEFAULT_VAT_RATE;
        logger.debug("CAlcVat2");
        if (storeVat != null && productId > 0) {
            try {
                Connection conn = pi.getConnection();
                PreparedStatement ps = conn
                        .prepareStatement("SELECT VC_VALUE FROM VATCODES WHERE VC_PRODVAT=? AND VC_CUSTVAT=?");
                ps.setString(1, productVat);
                ps.setString(2, storeVat);
                logger.debug("SELECT VC_VALUE FROM VATCODES WHERE VC_PRODVAT='" + productVat
                        + "' AND VC_CUSTVAT='" + storeVat + "'");
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    vat = (100 + rs.getInt("VC_VALUE")) / 100d;
                }
                ps.close();
            } catch (Exception e) {
                throw new StoreException(e);
            }
        }
        logger.debug(" ==>Returning VAT =" + vat);
        return vat;
    }

    /**
     * Returns the number of products set active, or -1 after a failure, which is logged and rolled
     * back instead of thrown.
     */
    public int activateProducts(List productIds) throws StoreException {
        int result = -1;
        PreparedStatement ps = null;
        try {
            Connection conn = pi.getConnection();
            ps = prepareActivateDeactivate(productIds, conn, STATUS_ACTIVE);
            result = ps.executeUpdate();
            pi.commitConnection();
        } catch (Exception e) {
            logger.error(e);
            pi.rollbackConnection();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.error(e.toString(), e);
                }
            }
        }
        return result;
    }

    /**
     * Mirror of activateProducts with status 0: the updated row count, or -1 after a logged and
     * rolled-back failure.
     */
    public int deactivateProducts(List productIds) throws StoreException {
        int result = -1;
        PreparedStatement ps = null;
        try {
            Connection conn = pi.getConnection();
            ps = prepareActivateDeactivate(productIds, conn, STATUS_INACTIVE);
            result = ps.executeUpdate();
            pi.commitConnection();
        } catch (Exception e) {
            logger.error(e);
            pi.rollbackConnection();
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    logger.error(e.toString(), e);
                }
            }
        }
        return result;
    }

    /**
     * Only the status is a bound parameter; the ids become literal text in the IN list, so [4, 8]
     * gives "UPDATE PRODUCTS SET P_ACTIVE = ? WHERE P_ID IN (4, 8)". The caller executes and
     * closes the statement.
     */
    private PreparedStatement prepareActivateDeactivate(List productIds, Connection conn, int status) throws SQLException {
        StringBuffer sql = new StringBuffer("UPDATE PRODUCTS SET P_ACTIVE = ? WHERE P_ID IN (");
        boolean isFirst = true;
        Iterator i = productIds.iterator();
        while (i.hasNext()) {
            Integer productId = (Integer) i.next();
            if (!isFirst)
                sql.append(", ");
            // Each element is cast to Integer first, so the list must hold only Integers; anything
            // else throws and the caller returns -1.
            sql.append(productId);
            isFirst = false;
        }
        sql.append(")");
        logger.debug(sql);
        PreparedStatement ps = conn.prepareStatement(sql.toString());
        ps.setInt(1, status);
        logger.debug(" => status param = " + status);
        return ps;
    }
}
