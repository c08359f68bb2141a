/*
 * Holds one order row and loads its related data on demand: the shop by its gcode, the line items
 * from ORDERITEMS, and the comments. Each is cached in a field after its first successful query
 * through the shared ProductInformer connection. getOrderCost and getErpcodesFromItemsAsString
 * both go through getOrderItems, so calling either one triggers the item load. Orders compare and
 * hash by id alone.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class EshopOrder
{
    private static final Logger logger = Logger.getLogger(EshopOrder.class);
    ProductInformer pi;
    private int id;
    private int idUser;
    private String shop;
    private Date orderDate;
    private List orderItems;
    private EshopUser user;
    private String shopGcode;
    private Store store;
    /**
     * A plain stored count that callers set. Nothing in this class derives it from orderItems.
     */
    private int orderItemsCount;
    private String comments;

    public int getOrderItemsCount()
    {
        return orderItemsCount;
    }

    public void setOrderItemsCount(int i)
    {
        orderItemsCount = i;
    }


    EshopOrder(ProductInformer pi, ResultSet rs) throws SQLException
	{
	    this.pi = pi;
	    id = rs.getInt("O_ID");
	    idUser = rs.getInt("O_USER");
	    shop = rs.getString("O_SHOP");
	    orderDate = rs.getTimestamp("O_DATE");
	    shopGcode = rs.getString("O_SHOPGCODE");
	    // O_COMMENTS is read here as well, so getComments queries only when this column came back
	    // null.
	    comments = rs.getString("O_COMMENTS");
	}


    /**
     * Επιστρέφει την τιμή του πεδίου user.
     *
     * @return user
     */
    public EshopUser getUser()
    {
        return user;
    }

    public Store getStore()
        throws StoreException
    {
        // The lookup runs only while no store is cached and the gcode is non-null and non-empty.
        // If no shop row matches, store stays null and the next call queries again.
        if (store == null && shopGcode != null 
                && !shopGcode.equals("")) 
        {
            try
            {
                PreparedStatement pstmt = pi.getConnection().prepareStatement(
                        "select * from shops s where s.s_gcode = ?");
                try
                {
                pstmt.setString(1, shopGcode);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next())
                {
                    store = new Store(pi, rs);
                }
                }
                finally
                {
                // Closing the statement also closes rs, so the Store must be built from it before
                // this point.
                pstmt.close();
                }
            }
            catch (SQLException e)
            {
                throw new StoreException(e);
            }
        }
        
        return store;
    }
    
    public void setStore(Store store)
    {
       this.store = store;
    }
    
    public String getShopGcode()
    {
        return shopGcode;
    }

    public void setShopGcode(String shopId)
    {
        this.shopGcode = shopId;
    }

    /**
     * Ορίζει την τιμή του πεδίου user.
     *
     * @param user user to set
     */
    public void setUser(EshopUser user)
    {
        this.user = user;
    }
    public void setOrderItems(List items)
    {
        this.orderItems = items;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int i)
    {
        id = i;
    }

    public int getIdUser()
    {
        return idUser;
    }

    public void setIdUser(int i)
    {
        idUser = i;
    }

    public java.util.Date getOrderDate()
    {
        return orderDate;
    }

    public void setOrderDate(java.util.Date date)
    {
        orderDate = date;
    }

    public String getShop()
    {
        return shop;
    }

    public void setShop(String string)
    {
        shop = string;
    }


    public List getOrderItems() throws StoreException
    {
	    // Loads only once. After a successful query the list, possibly empty, is cached and later
	    // calls return it without querying. setOrderItems can preload or replace it.
	    if (orderItems == null)
	    {
	        try
            {
	            PreparedStatement psSelectItems = pi.getConnection().prepareStatement(
                        "SELECT * FROM ORDERITEMS WHERE OI_ORDER = ?");
                List oItems  = new LinkedList();
                try
                {
                psSelectItems.setInt(1, id);
                ResultSet rs = psSelectItems.executeQuery();
                while (rs.next())
                {
                    // Each item takes this order's id and order date rather than reading OI_ORDER
                    // from the row.
                    EshopOrderItemData oiData = new EshopOrderItemData(id, rs.getInt("OI_ID"), 
                            rs.getString("OI_ERPCODE"), rs.getString("OI_DESCR"), rs
                            .getDouble("OI_PRICE"), rs
                            .getInt("OI_QUANTITY"), orderDate);
                    oItems.add(oiData);
                    logger.debug("getting orderItemData <" + rs.getInt("OI_ID") + ">");
                }
                }
                finally
                {
	            psSelectItems.close();
                }
	            // The list is assigned only after the loop finishes, so a failure midway leaves
	            // orderItems null and the next call retries.
	            orderItems = oItems;
            } catch (Exception e)
            {
                // Any exception, not only SQLException, is wrapped in StoreException.
                throw new StoreException(e);
            }
	    }

	    return orderItems;
	}

    /**
     * Επιστρέφει τα αντικείμενα της παραγγελίας όπως είναι, χωρίς να τα φορτώσει.
     * 
     * @return
     */
    public List getOrderItemsList()
    {
        // Null until getOrderItems or setOrderItems has run.
        return orderItems;
    }

    
	public void sendOrderMail(String from, String to, String bcc, String subject, 
	        String mailText, String path) throws Exception 
	{
		// Arguments are passed in the order Tools.sendEmail takes them: path, subject, text, from,
		// to, bcc.
		Tools.sendEmail(pi, path, subject, mailText, from, to, bcc);
	}     
    public boolean equals(Object obj) 
    {
        // Equality rests on id alone, matching hashCode, so two instances with the same id are
        // equal whatever their other fields hold.
        if (!(obj instanceof EshopOrder))
            return false;
        if (getId() == ((EshopOrder)obj).getId())
            return true;
        else
            return false;
    }

    public int hashCode()
    {
        return getId();
    }

    public double getOrderCost() throws StoreException 
    {
        // Adds each item's price, so items at 10.0 and 5.5 give 15.5. Quantity is not read here,
        // and an order with no items gives 0.0.
        double result = 0.0;
        for (Iterator i = getOrderItems().iterator(); i.hasNext();) 
        {
            EshopOrderItemData oi = (EshopOrderItemData)i.next();
            result += oi.getPrPrice();
        }
        return result;
    }
    
    public String getErpcodesFromItemsAsString() throws StoreException
    {
        // Joins items as code(description), separated by a comma and a space: two items give
        // "A1(X), B2(Y)". An empty list gives an empty string.
        String result = "";
        boolean isFirst = true;
        for (Iterator i = getOrderItems().iterator(); i.hasNext();) 
        {
            EshopOrderItemData oi = (EshopOrderItemData)i.next();
            if (isFirst)
            {
                isFirst = false;
            }
            else
            {
                result += ", ";
            }
            
            result += oi.getErpCode() + "(" + oi.getPrDescr() + ")";
        }
        return result;
    }

    public String getComments() throws StoreException
    {
        // A null field triggers the query, so an order whose stored comments are null queries on
        // every call.
        if (comments == null) 
        {
            try
            {
                PreparedStatement pstmt = pi.getConnection().prepareStatement(
                        "select O_COMMENTS from orders s where o_id = ?");
                try
                {
                pstmt.setInt(1, id);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next())
                {
                    comments = rs.getString("O_COMMENTS");
                }
                }
                finally
                {
                pstmt.close();
                }
            }
            catch (SQLException e)
            {
                throw new StoreException(e);
            }
        }
        
        return comments;        
    }
    public void setComments(String comments)
    {
        this.comments = comments;
    }
}
