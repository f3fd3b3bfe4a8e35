/*
 * Reports connectivity as a two-element list: index 0 says whether the device has a connected
 * active network, and index 1 says whether a ping request to the server returned a non-empty body.
 * check stores the context, then runs the network test before the server test, because the server
 * test reads index 0 and skips the request when there is no network. Each flag is NO_CONNECTION or
 * CONNECTION.
 */
package com.syrelio.veset.connection_processing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

public class ConnectionChecker {
    public static final int NO_CONNECTION = 0;
    public static final int CONNECTION = 1;
    /**
     * Both timeouts are in milliseconds and are passed to HttpClient: 30 s to connect and 60 s to
     * read.
     */
    private static final int TIMEOUT_CONNECTION = 30000;
    private static final int TIMEOUT_SOCKET = 60000;
    private Context context;
    /**
     * Holds the raw ping reply from the latest server check, or null when the request or read
     * produced nothing.
     */
    private String pingResult = null;

    public ArrayList<Integer> check(Context context) {
        this.context = context;
        ArrayList<Integer> connectionAvailability = new ArrayList<>();
        connectionAvailability = checkNetwork(connectionAvailability);
        return checkServer(connectionAvailability);
    }

    private ArrayList<Integer> checkNetwork(ArrayList<Integer> connectionAvailability) {
        int networkFlag = NO_CONNECTION;
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if (activeNetInfo.isConnected())
                networkFlag = CONNECTION;
        }
        connectionAvailability.add(networkFlag);

        return connectionAvailability;
    }

    private ArrayList<Integer> checkServer(ArrayList<Integer> connectionAvailability) {
        int serverFlag = NO_CONNECTION;
        // When index 0 is NO_CONNECTION no request is made, so index 1 is NO_CONNECTION as well.
        if(connectionAvailability.get(0) == CONNECTION) {
            String[] url = new String[]{"http://www.cab-service.example/api_integration/index_client.php?command=ping"};
            pingResult = new HttpClient(HttpClient.GET, url).getStringResult(TIMEOUT_CONNECTION, TIMEOUT_SOCKET);
            // HttpClient returns an empty string for a reply with no '{', so such a reply counts
            // as unreachable, the same as a null result.
            if(pingResult != null) {
                if(pingResult.length() > 0) {
                    serverFlag = CONNECTION;
                } else {
                    serverFlag = NO_CONNECTION;
                }
            }
        }
        connectionAvailability.add(serverFlag);

        return connectionAvailability;
    }
}
