package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * One statistics row: product, category and user ids, section flags, action and static page. It
 * only holds values and never writes to the database.
 */
public class EshopStatistic
{
    private int id;
    private int productId;
    private int categoryId;
    private int userId;
    private boolean bestSeller;
    private boolean comingSoon;
    private boolean newProduct;
    private boolean bazaar;
    private boolean offer;
    private boolean superOfferl;
    private boolean centralPage;
    private java.util.Date date;
    private String action;
    private String staticPage;

    /**
     * @return action
     */
    public String getAction()
    {
        return action;
    }

    /**
     * Επιστρέφει την τιμή του πεδίου user id.
     * 
     * @return user id
     */
    public int getUserId()
    {
        return userId;
    }

    /**
     * Ορίζει την τιμή του πεδίου user id.
     *
     * @param user user id to set
     */
    public void setUserId(int user)
    {
        this.userId = user;
    }

    /**
     * Expects rs on a row with the st_* columns. JDBC matches column labels without regard to
     * case, so mixed-case names such as st_bestSeller resolve.
     */
    public EshopStatistic (ResultSet rs) throws SQLException
	{
	    setId(rs.getInt("st_id"));
	    setProductId(rs.getInt("st_product"));
	    // A NULL user reads as 0, so here 0 cannot be told apart from no user. The same holds for
	    // product and category.
	    setUserId(rs.getInt("st_user"));	    
	    setCategoryId(rs.getInt("st_category"));
	    // getBoolean gives false for NULL or 0 and true for any other number, for every flag
	    // below.
	    setBestSeller(rs.getBoolean("st_bestSeller"));
	    setComingSoon(rs.getBoolean("st_comingSoon"));
	    setNewProduct(rs.getBoolean("st_new"));
	    setBazaar(rs.getBoolean("st_bazaar"));
	    setOffer(rs.getBoolean("st_offer"));
	    // The st_superOffer column feeds the superOfferl accessors. Renaming one side means
	    // changing both the column read and every caller.
	    setSuperOfferl(rs.getBoolean("st_superOffer"));
	    setCentralPage(rs.getBoolean("st_centralPage"));
	    // getTimestamp keeps the time of day, so statistics on the same day stay ordered.
	    setDate(rs.getTimestamp("st_date"));
	    // Action and static page are stored as read and may be null.
	    setAction(rs.getString("st_action"));
	    setStaticPage(rs.getString("st_static"));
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

    public int getId()
    {
        return id;
    }

    /**
     * @return date
     */
    public Date getDate()
    {
        return date;
    }

    /**
     * @param date date to set
     */
    public void setDate(Date date)
    {
        this.date = date;
    }

    /**
     * @param id id to set
     */
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * @return bestSeller
     */
    public boolean isBestSeller()
    {
        return bestSeller;
    }

    /**
     * @param bestSeller bestSeller to set
     */
    public void setBestSeller(boolean bestSeller)
    {
        this.bestSeller = bestSeller;
    }

    /**
     * @return centralPage
     */
    public boolean isCentralPage()
    {
        return centralPage;
    }

    /**
     * @param centralPage centralPage to set
     */
    public void setCentralPage(boolean centralPage)
    {
        this.centralPage = centralPage;
    }

    /**
     * @return comingSoon
     */
    public boolean isComingSoon()
    {
        return comingSoon;
    }

    /**
     * @param comingSoon comingSoon to set
     */
    public void setComingSoon(boolean comingSoon)
    {
        this.comingSoon = comingSoon;
    }

    /**
     * @return newProduct
     */
    public boolean isNewProduct()
    {
        return newProduct;
    }

    /**
     * @param newProduct newProduct to set
     */
    public void setNewProduct(boolean newProduct)
    {
        this.newProduct = newProduct;
    }

    /**
     * @return offer
     */
    public boolean isOffer()
    {
        return offer;
    }

    /**
     * @param offer offer to set
     */
    public void setOffer(boolean offer)
    {
        this.offer = offer;
    }

    /**
     * @return productId
     */
    public int getProductId()
    {
        return productId;
    }

    /**
     * @param productId productId to set
     */
    public void setProductId(int productId)
    {
        this.productId = productId;
    }

    /**
     * @return superOfferl
     */
    public boolean isSuperOfferl()
    {
        return superOfferl;
    }

    /**
     * @param superOfferl superOfferl to set
     */
    public void setSuperOfferl(boolean superOfferl)
    {
        this.superOfferl = superOfferl;
    }

    /**
     * @param action action to set
     */
    public void setAction(String action)
    {
        this.action = action;
    }

    /**
     * @return staticPage
     */
    public String getStaticPage()
    {
        return staticPage;
    }

    /**
     * @param staticPage staticPage to set
     */
    public void setStaticPage(String staticPage)
    {
        this.staticPage = staticPage;
    }

    /**
     * @return bazaar
     */
    public boolean isBazaar()
    {
        return bazaar;
    }

    /**
     * @param bazaar bazaar to set
     */
    public void setBazaar(boolean bazaar)
    {
        this.bazaar = bazaar;
    }

}
