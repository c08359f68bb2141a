/*
 * Runs from the command line: it opens a ProductInformer, prints a fixed millisecond value as a
 * Date, and releases the connection. The private helpers move orders off deprecated users.
 * Deprecated users that have orders are loaded, matched by email against the shop's users, and
 * each match has its orders reassigned to the matching user's id, with a commit per user. All of
 * them reach the database through the static pi field, so pi must be set, as main does, before any
 * helper runs.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Main is used for running code from command line.
 */
public class Main {
	private static final Logger logger = Logger.getLogger(Main.class);
	private static ProductInformer pi;
	
	public static void main(String[] args) throws Exception {
		System.out.println("boo1");
		pi = new ProductInformer();
		// The value is read as milliseconds since the epoch, and Date.toString prints it in the
		// default time zone.
		Long l = new Long("1227676500000");
		System.out.println(new Date(l.longValue()));
		// The connection is released last, after everything that used pi has run.
		pi.releaseConnection();
	}
	
	/** Returns a list of all users that have orders and are marked as deprecated */
	private static List getDeprecatedEshopUsers() throws StoreException {
		List results = new ArrayList();
		try {
			// The join keeps only users with at least one order, and distinct folds the
			// one-row-per-order duplicates back to one row per user. Users that already have an
			// EU_OLD_PO_ID are left out.
			PreparedStatement pstmt = pi.getConnection().prepareStatement("select distinct eu.* from eshopusers eu " +
					"join orders o on o.O_USER = eu.EU_ID " +
					"where eu.EU_DEPRECATED is not null and eu.EU_OLD_PO_ID is null");
			ResultSet rs = pstmt.executeQuery();
			while(rs.next()) {
				// Each row is turned into an EshopUser by the constructor that reads the current
				// ResultSet row.
				EshopUser eUser = new EshopUser(pi, rs);
				results.add(eUser);
			}
			rs.close();
			pstmt.close();
		}
		catch (SQLException e) {
			throw new StoreException(e);
		}
		logger.debug(new StringBuffer("found ").append(results.size()).append(" deprecated users...").toString());
		return results;
	}
	
	private static void changeProductVisibility() throws StoreException {
	}
	
	private static void changeOrderIds() throws StoreException {
		List depUsers = getDeprecatedEshopUsers();
		List users = pi.getEshop().getEshopUsers();
		EshopUser user;
		EshopUser dep;
		int counter =0;
		Iterator i = depUsers.iterator();
		while(i.hasNext()) {
			dep = (EshopUser)i.next(); 
			Iterator j = users.iterator();
			while(j.hasNext()) {
				user = (EshopUser)j.next();
				// Emails must match exactly, including case, and every shop user with the same
				// email triggers its own update pass.
				if(dep.getEmail().equals(user.getEmail())) {
					counter += updateUsersOrders(dep, user.getId());
					// counter adds up across all users, so the logged figure is a running total,
					// not the count for this user.
					logger.debug(new StringBuffer("updaded ").append(counter).append(" orders").toString());
				}
			}
		}
	}
	
	private static int updateUsersOrders(EshopUser depUser, int newId) throws StoreException {
		List orders = depUser.getOrders();
		EshopOrder o;
		Iterator i = orders.iterator();
		int counter =0;
		while(i.hasNext()) {
			o = (EshopOrder)i.next();
			try {
				logger.debug(new StringBuffer("updating ").append(counter).append(" order with id ").append(o.getId()).append(" with new user:").append(newId).toString());
				PreparedStatement pstmt = pi.getConnection().prepareStatement("UPDATE ORDERS O SET O.O_USER = ? WHERE O.O_ID = ?"); 
				pstmt.setInt(1, newId);
				pstmt.setInt(2, o.getId());
				pstmt.executeUpdate();
				pstmt.close();
				counter++;
			}
			catch (SQLException e) {
				throw new StoreException(e);
			}
		}	
		// The commit is reached only after every order of this user has been updated. An
		// SQLException leaves the loop before the commit and is rethrown as StoreException.
		pi.commitConnection();
		return counter;
	}
}
