// Stand-in of the UI framework: passes UI events to the registered prefetch clients.
package com.dalnorix.xulapp.model;

import java.util.ArrayList;

public class XulSmartDataPrefetch {
    private final ArrayList<XulDataPrefetchClient> _clients = new ArrayList<>();
    private final XulDataService _dataService = XulDataService.obtainDataService();

    public interface XulDataPrefetchClient {
        boolean isPrefetchEvent(int eventId, Object info);

        boolean doPrefetch(XulDataService dataService, int eventId, Object info);
    }

    protected void registerPrefetchClient(XulDataPrefetchClient client) {
        _clients.add(client);
    }

    protected void onPrefetchEvent(int eventId, Object info) {
        for (XulDataPrefetchClient client : _clients) {
            if (client.isPrefetchEvent(eventId, info)) {
                client.doPrefetch(_dataService, eventId, info);
            }
        }
    }
}
