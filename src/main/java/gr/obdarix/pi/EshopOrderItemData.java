/*
 * Value holder for one order line: order and line ids, code, description, price, quantity and a
 * date. Either constructor sets all of these, and setters can change them.
 */
package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class EshopOrderItemData
{
	private int orderId;
	private int oItemId;
	private String erpCode;
	private String prDescr;
	private double prPrice;
	private int quantity;
	/**
	 * Supplied by the caller, not read from an item column. EshopOrder passes the order date.
	 */
	private Date date;

	public EshopOrderItemData(int orderId, int oItemId, String erpCode,
							String prDescr, double prPrice, int quantity, Date date)
	{
		this.orderId = orderId;
		this.oItemId = oItemId;
		this.erpCode = erpCode;
		this.prDescr = prDescr;
		this.prPrice = prPrice;
		this.quantity = quantity;
		this.date = date;
	}

	public EshopOrderItemData (ResultSet rs, java.util.Date orderDate) 
	    throws SQLException
	{
	    // Unlike the loop in EshopOrder.getOrderItems, this reads the order id from the row's
	    // OI_ORDER column.
	    this(rs.getInt("OI_ORDER"), rs.getInt("OI_ID"), rs.getString("OI_ERPCODE"), 
	            rs.getString("OI_DESCR"), rs.getDouble("OI_PRICE"), rs.getInt("OI_QUANTITY"), 
	            orderDate);
	}

	public String getErpCode()
	{
		return erpCode;
	}

	public int getOItemId()
	{
		return oItemId;
	}

	public int getOrderId()
	{
		return orderId;
	}

	public String getPrDescr()
	{
		return prDescr;
	}

	public double getPrPrice()
	{
		return prPrice;
	}

	public int getQuantity()
	{
		return quantity;
	}

	public void setErpCode(String string)
	{
		erpCode = string;
	}

	public void setOItemId(int i)
	{
		oItemId = i;
	}

	public void setOrderId(int i)
	{
		orderId = i;
	}

	public void setPrDescr(String string)
	{
		prDescr = string;
	}

	public void setPrPrice(double d)
	{
		prPrice = d;
	}

	public void setQuantity(int i)
	{
		quantity = i;
	}

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

}
