/*
 * Maps one plan price row to a bean holding the tariff id, phone code, plan text, fixed rate as
 * text, price, sort order and visibility. It also offers a formatted price and a bracketed debug
 * string built from selected fields.
 */
package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;

public class EshopPreviewMobilePlanPrice 
{
    private int id;
    private String erpcode;
    private String planDescription;
    private String fixedRateAsString;
    /**
     * The constructor does not set this field. PAGIO goes to fixedRateAsString as text, so pagio
     * stays 0.0 unless setPagio is called.
     */
    private double pagio;
    private double price;
    private int sortId;
    private boolean visible;

    public EshopPreviewMobilePlanPrice(ResultSet rs)
        throws SQLException 
    {
        setId(rs.getInt("TARIF_ID"));
        setErpcode(rs.getString("PHONE_ID"));
        setPlanDescription(rs.getString("TARIF"));
        setFixedRateAsString(rs.getString("PAGIO"));
        setPrice(rs.getDouble("PRICE"));
        setSortId(rs.getInt("TP_ORDER"));
        setVisible(rs.getBoolean("TP_VISIBLE"));
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getErpcode() {
        return erpcode;
    }
    public void setErpcode(String erpcode) {
        this.erpcode = erpcode;
    }
    public String getPlanDescription() {
        return planDescription;
    }
    public void setPlanDescription(String planDescription) {
        this.planDescription = planDescription;
    }
    public double getPagio() {
        return pagio;
    }
    public void setPagio(double pagio) {
        this.pagio = pagio;
    }
    public double getPrice() {
        return price;
    }
    public void setPrice(double price) {
        this.price = price;
    }

    public int getSortId() {
        return sortId;
    }

    public void setSortId(int i) {
        sortId = i;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public String getFixedRateAsString() {
        return fixedRateAsString;
    }

    public void setFixedRateAsString(String string) {
        fixedRateAsString = string;
    }

    public String getFormattedPrice()
    {
        // Delegates to Tools.formatEshopPrice, passing null as the first argument and the raw
        // price.
        return Tools.formatEshopPrice(null, getPrice());
    }

    public String toString() 
    {
        // Produces, for example, [erpCode <P1>, Plan <Basic>, fixedRateAsString <20>, price
        // <12.5>]. Null fields print as null, and sortId, visible and pagio are left out.
        StringBuffer result = new StringBuffer();
        result.append("[")
        	.append("erpCode <").append(erpcode).append(">, ")
        	.append("Plan <").append(planDescription).append(">, ")
        	.append("fixedRateAsString <").append(fixedRateAsString).append(">, ")
        	.append("price <").append(price).append(">")
        	.append("]");
        return result.toString();
    }        
}
