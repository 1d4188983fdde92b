package com.lanvadex.airspeed.search;

/** One place in an asset that matched a search: its position (page, slide or time), kind, link and thumbnail. */
public class Hit implements Comparable<Hit>
{
    public String m_position;
    public String m_type;
    public String m_url;
    public String m_thumbnail;

    public Hit(String position, String type, String url, String thumbnail)
    {
        m_position = position;
        m_type = type;
        m_url = url;
        m_thumbnail = thumbnail;
    }

    /** By position, numerically where both are numbers, so "2" comes before "10". */
    public int compareTo(Hit o)
    {
        try
        {
            return Double.compare(Double.parseDouble(m_position), Double.parseDouble(o.m_position));
        }
        catch (NumberFormatException e)
        {
            return m_position.compareTo(o.m_position);
        }
    }
}
