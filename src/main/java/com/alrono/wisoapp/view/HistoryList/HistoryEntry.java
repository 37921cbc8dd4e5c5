/*
 * Pairs a history timestamp with its display text; compareTo orders entries by timestamp, earliest
 * first, and throws if either timestamp is null.
 */
package com.alrono.wisoapp.view.HistoryList;

import java.util.Date;

class HistoryEntry implements Comparable<HistoryEntry>
{
    private Date dateTime;
    public String displayTime;

    HistoryEntry(Date dateTime, String displayTime)
    {
        this.dateTime = dateTime;
        this.displayTime = displayTime;
    }

    @Override
    public int compareTo(HistoryEntry other)
    {
        return getDateTime().compareTo(other.getDateTime());
    }

    public Date getDateTime()
    {
        return dateTime;
    }
}
