package gr.obdarix.pi;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An article found by text search, carrying its relevance score.
 */
public class EshopHtmlDocument extends EshopArticle {
	private int score;

	public EshopHtmlDocument(ProductInformer pi,ResultSet rs) throws SQLException, StoreException{
		setPi(pi);
		setId(rs.getInt("AR_ID"));
		setTitle(rs.getString("AR_TITLE"));
		
		// The column label must match the one the search query gives; Oracle Text exposes the
		// score of CONTAINS label 1 as SCORE(1).
		setScore(rs.getInt("SCORE(1)"));
	}

	/**
	 * @return int
	 */
	public int getScore() {
		return score;
	}

	/**
	 * Sets the score.
	 * @param score The score to set
	 */
	public void setScore(int score) {
		this.score = score;
	}
	
	

}
