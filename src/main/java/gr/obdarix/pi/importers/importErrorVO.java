/*
 * Holds one import error, given by row, column, a description and an exception message, set
 * through setters and read through getters. toString prints them on one line; for example, row 3
 * and column 5 give "importErrorVO: [row:3 ,column:5 ,description:… ,exceptionMessage:… ]".
 */
package gr.obdarix.pi.importers;

public class importErrorVO
{
  private int column;
  private String description;
  private String exceptionMessage;
  private int row;

  /**
   * A null description or message prints as the text null.
   */
  public String toString()
  {
    return new StringBuffer("importErrorVO: [")
          .append("row:").append(row).append(" ")
          .append(",column:").append(column).append(" ")
          .append(",description:").append(description).append(" ")
          .append(",exceptionMessage:").append(exceptionMessage).append(" ")
          .append("]")
        .toString();
  }

  public int getColumn()
  {
    return column;
  }
  public String getDescription()
  {
    return description;
  }
  public String getExceptionMessage()
  {
    return exceptionMessage;
  }
  public int getRow()
  {
    return row;
  }
  public void setColumn(int column)
  {
    this.column = column;
  }
  public void setDescription(String description)
  {
    this.description = description;
  }
  public void setExceptionMessage(String exceptionMessage)
  {
    this.exceptionMessage = exceptionMessage;
  }
  public void setRow(int row)
  {
    this.row = row;
  }
}
