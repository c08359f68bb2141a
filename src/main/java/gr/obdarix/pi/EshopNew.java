/*
 * Represents one row of the articles table, built from a JDBC result set, and adds a category id
 * to the inherited article fields. update writes the category and the inherited fields as one step
 * on the shared ProductInformer connection, then commits, or rolls back on failure.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OracleResultSet;
import oracle.sql.CLOB;

public class EshopNew extends EshopArticle
{
    private int categoryId;



    public EshopNew (ProductInformer pi, ResultSet rs) throws SQLException
    {
        setPi(pi);
        setId(rs.getInt("AR_ID"));
        setActive(rs.getBoolean("AR_ACTIVE"));
        setShortDescription(rs.getString("AR_SUBJECT"));
        setTitle(rs.getString("AR_TITLE"));
        // The cast requires the result set to come from the Oracle driver. A null CLOB leaves the
        // description unset.
        CLOB clob = ((OracleResultSet)rs).getCLOB("AR_CTEXT");
        if (clob != null)
            setDescription(clob.getSubString((long)1, (int)clob.length()));
        setDate(rs.getDate("AR_DATETIME"));
        setCategoryId(rs.getInt("AR_CATEGORY"));
    }

    /**
     * @return categoryId
     */
    public int getCategoryId()
    {
        return categoryId;
    }
    /**
     * @param categoryId categoryId to set
     */
    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public void update (String title, String shortDescription, String description, boolean active,
    	 List binaries, int category) throws StoreException
    {
        try
        {
            PreparedStatement ps = pi.getConnection().prepareStatement(
		            "update articles set AR_CATEGORY = ? where AR_ID = ?");
            try
            {
                ps.setInt(1, category);
                ps.setInt(2, this.getId());
                ps.executeUpdate();
            }
            finally
            {
                ps.close();
            }

            // The category write runs first. The in-memory categoryId changes only after both
            // writes succeed, and commitConnection then ends the transaction. On SQLException the
            // connection is rolled back and the error is wrapped in StoreException.
            super.update(title, shortDescription, description, active, binaries);
            this.categoryId = category;

            pi.commitConnection();
        }
        catch (SQLException e)
        {
            pi.rollbackConnection();
            throw new StoreException(e);
        }
    }
}
