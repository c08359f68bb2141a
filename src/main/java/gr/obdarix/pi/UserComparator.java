package gr.obdarix.pi;

import java.util.Comparator;

import org.apache.log4j.Logger;

/**
 *  Compares users by the field selected with one of the SORT_ constants.
 *
 */
public class UserComparator implements Comparator  {
	private static final Logger logger = Logger.getLogger(UserComparator.class);
    public static final int SORT_NAME = 1;
    public static final int SORT_FULLNAME = 2;
    public static final int SORT_EXPIRATION = 3;
    public static final int SORT_LANGUAGE = 4;
    public static final int SORT_EMAIL = 5;
    public static final int SORT_PHONE = 6;
    public static final int SORT_ID = 7;
    public static final int SORT_GROUP = 8;
    public static final int SORT_LAST_LOGIN = 9;
    private int sort;

    public UserComparator(int sort) {
        this.sort = sort;
    }
    
	/**
	 * Compares the two Objects according to the class's sort variable.
	 * @param o1 first object to be compared
	 * @param o2 second object to be compared
	 */
	public int compare(Object o1,Object o2) {
		// Both arguments must be User objects. A null user sorts before any non-null user, and two
		// nulls are equal.
		User u1 = (User)o1;
		User u2 = (User)o2;
        if (u1 == null && u2 == null){
            return 0;
        }
        if (	u1 == null && u2 != null){
            return - 1;
        }
        if (u2 == null && u1 != null){
           return 1;
        }

        // A user whose compared field is null (or who has no group) sorts before a user where it
        // is set; two such users are ordered by id. A StoreException is logged and the pair counts as equal.
        try {
            switch(sort) {
                case SORT_NAME: 
                    return u1.getName().compareTo(u2.getName());
                case SORT_FULLNAME: 
                    return u1.getFullName().compareTo(u2.getFullName());
                case SORT_EXPIRATION: 
                    return u1.getExpiration().compareTo(u2.getExpiration());
                case SORT_LANGUAGE: 
                    return u1.getLanguage().getIsoCode().compareTo(u2.getLanguage().getIsoCode());
                case SORT_EMAIL: 
                    return u1.getEmail().compareTo(u2.getEmail());
                case SORT_PHONE: 
                    return u1.getPhone().compareTo(u2.getPhone());
                case SORT_ID: 
                    return u1.getId() - u2.getId();
                case SORT_GROUP: 
                    // Only the first group of each user is compared, so the order of the groups
                    // lists decides the result.
                    Group g1 = (Group)u1.getGroups().get(0);
                    Group g2 = (Group)u2.getGroups().get(0);
                    return g1.getName().compareTo(g2.getName());
                case SORT_LAST_LOGIN:
                    return u1.getLastLogin().compareTo(u2.getLastLogin());
            }
        } catch (NullPointerException e) {
            return (compareMissing(u1, u2));
        } catch (IndexOutOfBoundsException e) {
            // a user with no groups
            return (compareMissing(u1, u2));
        } catch(StoreException se){
        	logger.error(se);
        }
        
        // Reached for a sort value that matches no SORT_ constant, or after a logged
        // StoreException.
        return 0;
	}

    private int compareMissing(User u1, User u2) {
        try {
            Comparable k1 = sortKey(u1);
            Comparable k2 = sortKey(u2);
            if ((k1 == null) != (k2 == null)) {
                return k1 == null ? -1 : 1;
            }
        } catch (StoreException se) {
            logger.error(se);
        }
        return (u1.getId() - u2.getId());
    }

    private Comparable sortKey(User u) throws StoreException {
        try {
            switch(sort) {
                case SORT_NAME: return u.getName();
                case SORT_FULLNAME: return u.getFullName();
                case SORT_EXPIRATION: return u.getExpiration();
                case SORT_LANGUAGE: return u.getLanguage().getIsoCode();
                case SORT_EMAIL: return u.getEmail();
                case SORT_PHONE: return u.getPhone();
                case SORT_GROUP: return ((Group)u.getGroups().get(0)).getName();
                case SORT_LAST_LOGIN: return u.getLastLogin();
            }
        } catch (NullPointerException e) {
        } catch (IndexOutOfBoundsException e) {
        }
        return null;
    }
    
}
