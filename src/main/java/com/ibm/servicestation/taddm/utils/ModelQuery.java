package com.ibm.servicestation.taddm.utils;

/**
 * Holds either a full query text or its parts; full text set through setQuery or addText comes
 * before the parts.
 */
public class ModelQuery
{
    static final String COPYRIGHT =
        "IBM Confidential\n" //$NON-NLS-1$
      + "Technical Support Appliance " //$NON-NLS-1$
      + "Version 2 Release 11 Modification 0\n"
      + "(C) Copyright IBM Corp. 2011, 2022"; //$NON-NLS-1$ //$NON-NLS-2$

    private int depth;
    private boolean fill;
    protected String from;
    protected String orderBy;
    protected String query;
    protected String select;
    protected String where;

    /**
        Appends the text with given prefix and suffix, using suffix unless it is
        empty or null, and the given default.

        @param sb the string buffer
        @param prefix the prefix to set
        @param suffix the suffix to append
        @param def the default text in the absence of suffix
     */
    private static void append(StringBuffer sb, String prefix, String suffix, String def)
    {
        String text;
        // Blank text counts as missing; with no default the clause and its prefix are left out.
        if((suffix == null) || (suffix.trim().length() < 1))
            text = def;
        else
            text = suffix;
        if(text != null) {
            sb.append(prefix);
            sb.append(text);
        }
    }
    /**
     * @param text The query text to set.
     */
    public void addText(String text)
    {
        setQuery(text);
    }
    /**
     * @return Returns the depth.
     */
    public int getDepth()
    {
        return depth;
    }
    /**
     * @return Returns the from.
     */
    public String getFrom()
    {
        return from;
    }

    /**
     * @return Returns the orderby.
     */
    public String getOrderBy()
    {
        return orderBy;
    }
    /**
     * @return Returns the query.
     */
    public String getQuery()
    {
        // The query is built only when there is no full text and FROM is set; otherwise the stored
        // text, maybe null, is returned. E.g. from "X", where "a=1" gives "SELECT * FROM X WHERE
        // a=1".
        if((query == null) && (from != null)) {
            StringBuffer sb = new StringBuffer();

            append(sb, "SELECT ", select, "*");
            append(sb, " FROM ", from, null);
            append(sb, " WHERE ", where, null);
            append(sb, " ORDER BY ", orderBy, null);

            return sb.toString();
        }
        return query;
    }
    /**
     * @return Returns the select.
     */
    public String getSelect()
    {
        return select;
    }
    /**
     * @return Returns the where.
     */
    public String getWhere()
    {
        return where;
    }
    /**
     * @return Returns the fill.
     */
    public boolean isFill()
    {
        return fill;
    }
    /**
     * @param depth The depth to set.
     */
    public void setDepth(int depth)
    {
        this.depth = depth;
    }
    /**
     * @param fill The fill to set.
     */
    public void setFill(boolean fill)
    {
        this.fill = fill;
    }
    /**
     * @param from The from to set.
     */
    public void setFrom(String from)
    {
        this.from = from;
    }

    public void setOrderBy(String orderby)
    {
        this.orderBy = orderby;
    }
    /**
     * @param query The query to set.
     */
    public void setQuery(String query)
    {
        this.query = query;
    }
    /**
     * @param select The select to set.
     */
    public void setSelect(String select)
    {
        this.select = select;
    }
    /**
     * @param where The where to set.
     */
    public void setWhere(String where)
    {
        this.where = where;
    }
    @Override
    public String toString()
    {
        // May return null when neither a query nor FROM is set.
        return getQuery();
    }
}
