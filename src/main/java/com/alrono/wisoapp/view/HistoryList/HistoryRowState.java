/*
 * Holds a row's position, count, title and description together with its owning event fragment;
 * position and count start at zero.
 */
package com.alrono.wisoapp.view.HistoryList;

class HistoryRowState
{
    public int count;

    HistoryRowState(HistoryEventFragment fragment)
    {
        this.fragment = fragment;
        position = 0;
        count = 0;
    }

    public int position;
    public String title;
    public String description;
    final HistoryEventFragment fragment;
}
