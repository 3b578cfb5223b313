package com.telralix.nexus.licensing.api.access;

import java.util.Date;
import java.util.Set;

public interface UserIPTracker {

    /**
     * Store a non-null message.
     */
    void store(UITMessage message);

    /**
     * @return The content of the IP License Tracking data records as a CSV file which starts from date.
     */
    CharSequence toCSV(Date date);

    /**
     * @return The unique IP addresses of the records.
     */
    Set<String> getUniqueIPAddresses();

    /**
     * Returns every tracked record as a message.
     */
    Set<UITMessage> get();
}
