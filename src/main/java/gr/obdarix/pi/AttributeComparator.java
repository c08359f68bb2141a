package gr.obdarix.pi;

import java.util.Comparator;

/**
 * This is used to sort a list of attributes according to various aspects of it.
 */
public class AttributeComparator
  implements Comparator
{
  /**
   * Chooses the field to compare; the values are listed on the constructor.
   */
  private int sort;

  /**
   * Defines a comparator for a specific field of the Attribute
   * @param sort 1 attribute name, 2 id, 3 translated name, 4 type name,
   * 5 lookup flag, 6 searchable flag
   */
  public AttributeComparator(int sort)
  {
    this.sort = sort;
  }


  public int compare(Object o1, Object o2)
  {
    try
    {
      Attribute a1 = (Attribute)o1;
      Attribute a2 = (Attribute)o2;

      switch(sort)
      {
      case Attributes.SORT_NAME:
        return a1.getAttributeName().compareTo(a2.getAttributeName());
      case Attributes.SORT_ID:
        return a1.getId() - a2.getId();
      case Attributes.SORT_LITERAL:
        return a1.getName().compareTo(a2.getName());
      case Attributes.SORT_TYPE:
        return a1.getType().getName().compareTo(a2.getType().getName());
      case Attributes.SORT_LOOKUP:
        // false orders before true.
        return (a1.isLookup()?1:0) - (a2.isLookup()?1:0);
      case Attributes.SORT_SEARCHABLE:
        return (a1.isSearchable()?1:0) - (a2.isSearchable()?1:0);        
      }
    }
    catch(StoreException e)
    {
      // attributes whose names can not be read compare as equal
    }

    return 0;
  }
}
