/*
 * Runs the queries that list, page, count, create and delete external articles, building an
 * EshopExtArticle from each row of ARTICLES joined with ARTICLECATEGORIES. Every listing orders by
 * AR_DATETIME, newest first, and most restrict AR_TYPE to EshopArticle.EXT_ARTICLE and require a
 * non-null title. Optional filters follow one convention: a category id of 0 means all categories,
 * an active value of 1 or 0 filters on AR_ACTIVE and any other value skips that filter, and a
 * limit of 0 means no limit. All work goes through the connection held by the ProductInformer, and
 * the methods that write commit or roll it back themselves.
 */
package gr.obdarix.pi;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

public class EshopExtArticleManager implements PIConstants{
	private static final Logger logger = Logger.getLogger(Eshop.class);
	private ProductInformer pi;

	EshopExtArticleManager(ProductInformer pi) {
		this.pi=pi;
	}

	/**
	 * Returns all external articles that have a title, active or not, newest first; when none
	 * match the list is empty.
	 */
	public List getEshopExtArticles() throws StoreException {
		List results = new LinkedList();
		try {
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_TYPE = ? and AR_TITLE is not null ORDER BY AR_DATETIME DESC");
			try {
			ps.setInt(1,EshopArticle.EXT_ARTICLE);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(new EshopExtArticle(pi,rs));
			}
			} finally {
		ps.close();
			}
		return results;
		} catch(SQLException e) {
			throw new StoreException(e);		
		} 

	}


	/**
	 * The row limit is applied outside the ordered subquery because Oracle assigns ROWNUM before
	 * ORDER BY; with number=5 the outer WHERE ROWNUM<=5 keeps the five newest matching rows rather
	 * than five arbitrary ones.
	 */
	public List getEshopExtArticles(int categoryId,int number,int active) throws StoreException{
		List results = new LinkedList();
		try {

			StringBuffer sql=new StringBuffer("select * from ( SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_TYPE = ? AND AR_TITLE IS NOT NULL");
			if (categoryId !=0) 
				sql.append(new StringBuffer(" AND AR_CATEGORY=").append(categoryId).toString());
				
			// An active value other than 1 or 0, for example -1, adds no AR_ACTIVE condition, so
			// both states are returned.
			if (active==1) {
				sql.append(" AND AR_ACTIVE=1");
				}
						
			if (active==0) {
				sql.append(" AND AR_ACTIVE=0");
				}
			sql.append(" ORDER BY AR_DATETIME DESC)");
			if (number!=0) {
				sql.append(new StringBuffer(" WHERE ROWNUM<=").append(number).toString());
			} 
			
			
			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());
			try {
			ps.setInt(1,EshopArticle.EXT_ARTICLE);
			ResultSet rs = ps.executeQuery();
			
			while (rs.next()) {
				results.add(new EshopExtArticle(pi,rs));
			}
			} finally {
		ps.close();
			}
		return results;
		} catch(SQLException e) {
			throw new StoreException(e);		
		} 

	}

	/**
	 * Builds the same query as the list method does for these arguments and returns only the
	 * first, newest, article of the result.
	 */
	public EshopExtArticle getEshopAdslArticle(int categoryId,int number,int active) throws StoreException{
		List results = new LinkedList();
		try {
			
			StringBuffer sql=new StringBuffer("select * from ( SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_TYPE = ? AND AR_TITLE IS NOT NULL");
			if (categoryId !=0) 
				sql.append(new StringBuffer(" AND AR_CATEGORY=").append(categoryId).toString());

			if (active==1) {
				sql.append(" AND AR_ACTIVE=1");
				}
						
			if (active==0) {
				sql.append(" AND AR_ACTIVE=0");
				}
			
			sql.append(" ORDER BY AR_DATETIME DESC)");
			
			
			if (number!=0) {
				sql.append(new StringBuffer(" WHERE ROWNUM<=").append(number).toString());
			} 
			

			
			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());
			try {
			ps.setInt(1,EshopArticle.EXT_ARTICLE);
			
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(new EshopExtArticle(pi,rs));
			}
			} finally {
		ps.close();
			}
		} catch(SQLException e) {
			throw new StoreException(e);		
		} 
		
		return (EshopExtArticle) results.get(0);

	}

	/**
	 * Works like the list method with the same arguments, but also drops articles whose category's
	 * parent is one of a fixed set of ids.
	 */
	public List getEshopTickerExtArticles(int categoryId,int number,int active) throws StoreException{
		List results = new LinkedList();
		try {
			
			StringBuffer sql=new StringBuffer("select * from ( SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_TYPE = ? AND AR_TITLE IS NOT NULL AND AC_PARENT NOT IN (26,28,27,47,29,49,48)");
			if (categoryId !=0) 
				sql.append(new StringBuffer(" AND AR_CATEGORY=").append(categoryId).toString());

			if (active==1) {
				sql.append(" AND AR_ACTIVE=1");
				}
						
			if (active==0) {
				sql.append(" AND AR_ACTIVE=0");
				}
			
			sql.append(" ORDER BY AR_DATETIME DESC)");
			
			
			if (number!=0) {
				sql.append(new StringBuffer(" WHERE ROWNUM<=").append(number).toString());
			} 
			

			
			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());
			try {
			ps.setInt(1,EshopArticle.EXT_ARTICLE);
			
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				results.add(new EshopExtArticle(pi,rs));
			}
			} finally {
		ps.close();
			}
		return results;
		} catch(SQLException e) {
			throw new StoreException(e);		
		} 

	}

	/**
	 * Pages by numbering the ordered rows in an inner query and filtering on that number outside
	 * it; start is exclusive and end inclusive, so start=10 and end=20 yield the 11th to 20th
	 * newest articles, ten rows.
	 */
	public List getEshopExtArticles(int categoryId,int start,int end,int active) throws StoreException{
		List results = new LinkedList();
		try {

			StringBuffer sql=new StringBuffer("SELECT * FROM (SELECT ROW_.*, ROWNUM ROWNUM_  FROM (");
			    sql.append(" SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_TYPE = ? AND AR_TITLE IS NOT NULL");
				
				if (categoryId !=0) 
					sql.append(new StringBuffer(" AND AR_CATEGORY=").append(categoryId).toString());

				if (active==1) {
					sql.append(" AND AR_ACTIVE=1");
					}
							
				if (active==0) {
					sql.append(" AND AR_ACTIVE=0");
					}
				sql.append(" ORDER BY AR_DATETIME DESC)");
				sql.append("  ROW_   ) ");
				sql.append(new StringBuffer("\t\tWHERE ROWNUM_  <= ").append(end).toString());
				sql.append(new StringBuffer("\t\tAND ROWNUM_ > ").append(start).toString());
			
			
			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());
			try {
			ps.setInt(1,EshopArticle.EXT_ARTICLE);
			ResultSet rs = ps.executeQuery();
			
			
			while (rs.next()) {
				results.add(new EshopExtArticle(pi,rs));
			}
			} finally {
		ps.close();
			}
		return results;
		} catch(SQLException e) {
			throw new StoreException(e);		
		}

	}


	/**
	 * Counts active, titled external articles: the largest row number over the numbered rows
	 * equals the row count. With no rows MAX gives SQL NULL, which getInt reads as 0.
	 */
	public int getNumberOfEshopExtArticles(int categoryId) throws StoreException{
		int result=0;
		try {

			StringBuffer sql=new StringBuffer("SELECT MAX(ROWNUM_) FROM (SELECT ROW_.*, ROWNUM ROWNUM_ FROM (");
			sql.append(" SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_TYPE = ? AND AR_TITLE IS NOT NULL");
			if (categoryId !=0) 
				sql.append(new StringBuffer(" AND AR_CATEGORY=").append(categoryId).toString());
			sql.append(" AND AR_ACTIVE=1)");
			sql.append("  ROW_ )");

			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());
			try {
			ps.setInt(1,EshopArticle.EXT_ARTICLE);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				result=rs.getInt(1);
			}
			} finally {
			ps.close();
			}
			} catch(SQLException e) {
				throw new StoreException(e);
			}
			
			logger.debug(new StringBuffer("ARTICLES FROM SQL : ").append(result).toString());
		return result;
	}

/**
 * Counts active articles whose category's parent is categoryId with the same MAX(ROWNUM_) method;
 * unlike the method above it applies no AR_TYPE or title filter and leaves out articles filed
 * directly under categoryId.
 */
public int getNumberOfEshopExtArticlesListAll(int categoryId) throws StoreException{
	int result=0;
	try {

		StringBuffer sql=new StringBuffer("SELECT MAX(ROWNUM_) FROM (SELECT ROW_.*, ROWNUM ROWNUM_ FROM (");
		sql.append(new StringBuffer(" SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON AR_CATEGORY=AC_ID WHERE AC_PARENT=").append(categoryId).toString());	
		sql.append(" AND AR_ACTIVE=1)");
		sql.append("  ROW_ )");
		PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());
		try {
		ResultSet rs = ps.executeQuery();
		while (rs.next()) {
			result=rs.getInt(1);
		}
		} finally {
		ps.close();
		}
		} catch(SQLException e) {
			throw new StoreException(e);
		}
		logger.debug(new StringBuffer("ARTICLES FROM SQL : ").append(result).toString());
	return result;
}

	/**
	 * For each child category of cat, in the order getChildCategories gives them, adds that
	 * child's newest active article; children with none are skipped. If cat is not found the
	 * result is null rather than an empty list.
	 */
	public List getCategoryArticles(int cat)throws StoreException{
     
		EshopArticleCategory category = null;
		List childArticles = null;

		try{
		category = pi.getEshop().getEshopArticleCategoryManager().getCategory(cat);

			if (category!=null){
				
				List child = category.getChildCategories();
				childArticles = new LinkedList();
				Iterator it = child.iterator();
				while (it.hasNext()){
					EshopArticleCategory childCategory = (EshopArticleCategory) it.next();
					
					// The same one-row query runs twice for each child that has an article, once
					// to test and once to fetch.
					if (getEshopExtArticles(childCategory.getId(),1,1).isEmpty() == false)
						childArticles.add(getEshopExtArticles(childCategory.getId(),1,1).get(0));
				}
			}
			
			
		}catch(Exception e){
			// Any exception, including a StoreException from the nested queries, is wrapped in a
			// new StoreException.
			throw new StoreException(e);
		}
        return childArticles;
		}
	
	/**
	 * Pages through active articles filed under cat itself or under a direct child of cat, newest
	 * first, with start exclusive and end inclusive as in the paged list method; no AR_TYPE or
	 * title filter applies here.
	 */
	public List getLatestCategoryArticles(int cat, int start, int end) throws StoreException{
	
		List results = new LinkedList();
		try {

			StringBuffer sql=new StringBuffer("SELECT * FROM (SELECT ROW_.*, ROWNUM ROWNUM_ FROM  ( SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON AR_CATEGORY=AC_ID WHERE (AC_PARENT=? OR AC_ID=?) ");
			    sql.append(" AND AR_ACTIVE=1 ORDER BY AR_DATETIME DESC) ROW_  ) ");
				sql.append(new StringBuffer(" WHERE ROWNUM_<= ").append(end).toString());
				sql.append(new StringBuffer(" AND ROWNUM_> ").append(start).toString());
			
			
			PreparedStatement ps = pi.getConnection().prepareStatement(sql.toString());
			try {
			ps.setInt(1,cat);
			ps.setInt(2,cat);
			ResultSet rs = ps.executeQuery();
			
			
			while (rs.next()) {
				results.add(new EshopExtArticle(pi,rs));
			}
			} finally {
		ps.close();
			}
		return results;
		} catch(SQLException e) {
			throw new StoreException(e);		
		}

		
	}
	
	
	
	
	/**
	 * Inserts an external article with an empty CLOB body and the database time, then reads
	 * SEQ_AR_ID.CURRVAL to return the new id; CURRVAL is per session, so this relies on the insert
	 * having drawn that sequence value on the same connection.
	 */
	private int createExtArticle(String title,String shortDescription,String description,boolean active, List binaries,int category,int position) throws StoreException {
		try {
			PreparedStatement ps = pi.getConnection().prepareStatement("insert into articles (AR_TITLE, AR_SUBJECT, AR_CTEXT, AR_POSITION, AR_ACTIVE, AR_CATEGORY, AR_DATETIME, AR_TYPE) values (?,?,EMPTY_CLOB(),?,?,?,SYSDATE,?)");

			ps.setString(1,title);
			ps.setString(2,shortDescription);
			ps.setInt(3,position);
			ps.setBoolean(4,active);
			ps.setInt(5,category);
			ps.setInt(6,EshopArticle.EXT_ARTICLE);
			ps.executeUpdate();
			ps.close();
			PreparedStatement psSelectId =pi.getConnection().prepareStatement("SELECT SEQ_AR_ID.CURRVAL FROM DUAL");
			ResultSet rs=psSelectId.executeQuery();
			rs.next();
			int id=rs.getInt(1);
			psSelectId.close();
			pi.commitConnection();
			return id;
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);	
		}
	}

	/**
	 * Deletes by id and commits; an id with no row deletes nothing and raises no error.
	 */
	public void deleteExtArticle(int id) throws StoreException {
		logger.debug(new StringBuffer("deleting article with id:").append(id).toString());
		try {
			PreparedStatement ps= pi.getConnection().prepareStatement("delete from articles where AR_ID = ?");
			try {
			ps.setInt(1,id);
			ps.executeUpdate();
			} finally {
			ps.close();
			}
			pi.commitConnection();
		} catch (SQLException e) {
			pi.rollbackConnection();
			throw new StoreException(e);	
		}

	}

	/**
	 * Returns null when no row has this id or when that row is not an external article.
	 */
	public EshopExtArticle getEshopExtArticle(int id) throws StoreException{
		EshopExtArticle extArt = null;
		try {
			PreparedStatement ps = pi.getConnection().prepareStatement("SELECT * FROM ARTICLES JOIN ARTICLECATEGORIES ON ARTICLES.AR_CATEGORY=ARTICLECATEGORIES.AC_ID WHERE AR_TYPE = ? and AR_ID=?");
			try {
			ps.setInt(1,EshopArticle.EXT_ARTICLE);
			ps.setInt(2, id);
			ResultSet rs = ps.executeQuery();
			
			if (rs.next())
				extArt = new EshopExtArticle(pi,rs);
			} finally {
			ps.close();
			}
		return extArt;
		} catch(SQLException e) {
			throw new StoreException(e);		
		} 

	}


}
