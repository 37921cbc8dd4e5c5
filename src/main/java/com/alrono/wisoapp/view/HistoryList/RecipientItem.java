package com.alrono.wisoapp.view.HistoryList;

/**
 * One recipient row of a past emergency, with how many messages reached it and how many failed.
 */
class RecipientItem {
    final HistoryEventFragment fragment;
    String name;
    String address;
    int successCount;
    int failCount;

    RecipientItem(HistoryEventFragment fragment) {
        this.fragment = fragment;
    }
}
