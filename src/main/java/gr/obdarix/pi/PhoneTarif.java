/*
 * Holds one phone tariff, filled either through its setters or by the constructor that loads the
 * eshop.g_phone_tarifs row matching a tarif_id, using the connection of the given ProductInformer.
 */
package gr.obdarix.pi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PhoneTarif {
	
	private int id;
	private String provider;
	private String phone_id;
	private String tarif;
	private String pagio;
	private double price;
	ProductInformer pi;
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void setPhoneId(String phone_id) {
		this.phone_id = phone_id;
	}

	public void setTarif(String tarif) {
		this.tarif = tarif;
	}

	public void setPagio(String pagio) {
		this.pagio = pagio;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}
	
	public int getId() {
		return this.id;
	}

	public String getProvider() {
		return this.provider;
	}
	
	public String getPhoneId() {
		return this.phone_id;
	}
	
	public String getTarif() {
		return this.tarif;
	}
	
	public String getPagio() {
		return this.pagio;
	}
	
	public double getPrice() {
		return this.price;
	}
	
	public PhoneTarif() {

	}
	
	public PhoneTarif(int tarif_id, ProductInformer pi) {
		// When no row matches, the fields keep their defaults (id 0, null strings, price 0.0), and
		// any exception is only printed, with the same result. The statement is closed in finally;
		// the connection comes from pi and is left open.
		try {
			this.pi = pi;
			Connection conn = pi.getConnection();
			PreparedStatement ps = conn.prepareStatement(new StringBuffer("select * from eshop.g_phone_tarifs where tarif_id=").append(tarif_id).toString());
			try {
				ResultSet rs = ps.executeQuery();
				if (rs.next()){
					this.id = tarif_id;
					this.provider = rs.getString("provider");
					this.phone_id = rs.getString("phone_id");
					this.pagio = rs.getString("pagio");
					this.tarif = rs.getString("tarif");
					this.price = rs.getDouble("price");
				}
			} finally {
				ps.close();
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
