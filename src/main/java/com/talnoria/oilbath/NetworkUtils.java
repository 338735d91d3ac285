/*
 * Static network helpers: one lists each interface with its state and addresses as display lines,
 * one tests for a connected Wi-Fi or mobile network, and two test whether a server can be reached.
 * isUrlReachable combines them: it requires a connected network, turns the url into a host and
 * port, and tries a TCP connect through isReachable.
 */
package com.talnoria.oilbath;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkUtils{
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    /**
     * Each interface adds a name line, then a state line, then one line per address. On a
     * SocketException, the message is appended and the lines gathered so far are returned.
     */
    public static ArrayList<String> listNetworkAddresses(){
        ArrayList<String> ss = new ArrayList<String>();
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                String s = "Name: " + networkInterface.getDisplayName();
                ss.add(s);

                String zs = "    State: " + ((networkInterface.isUp()) ? "Active" : "Disabled");
                ss.add(zs);

                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    String format = "    ipv4: ";
                    // ipv6 addresses, including the loopback device, are reported as ipv6
                    if(inetAddress instanceof Inet6Address){
                        format = "    ipv6: ";
                    }
                    String y = format + inetAddress.getHostAddress();
                    ss.add(y);
                }
            }
        } catch (SocketException e) {
            String x = "Obtaining the ip address threw an exception. Message is " + e.getMessage();
            ss.add(x);
        }
        return ss;
    }


    /**
     * Returns true as soon as any Wi-Fi or mobile network reports connected. Other network types
     * do not count, and an empty network list gives false.
     */
    public static boolean hasNetworkConnection(ConnectivityManager cm){
        Network[] allNetworks = cm.getAllNetworks();

        // a network counts only if it is WIFI or MOBILE and connected
        for (Network net : allNetworks) {
            NetworkInfo networkInfo = cm.getNetworkInfo(net);
            if( networkInfo != null && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI ||
                networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)  ){
                if( networkInfo.isConnected() == true){
                    return true;
                }
            }
        }

        return false;
    }



    /**
     * Tries to connect to the address and port.
     * Address can be ip address, ipv6 or a dns address.
     * @param addr host to check.
     * @param openPort port to use; -1 skips the connection attempt.
     * @return false if connecting failed, true otherwise.
     */
    public static boolean isReachable(String addr, int openPort) {
        Socket soc = null;
        try {
            System.out.println("Checking reachablility of " +  addr + ":" + openPort);
            if( openPort != -1){
                // Constructing the socket performs the TCP connect; the finally block closes it,
                // so the check leaves no connection open.
                soc = new Socket(addr, openPort);
                }
            return true;
        } catch( IllegalArgumentException e){
            e.printStackTrace();
        }
        catch (UnknownHostException ue) {
            System.out.println("Unknown host exception checking " +  addr + ":" + openPort);
        }
        catch (ConnectException ce) {
            System.out.println("Could not connect to " + addr + ":" + openPort);
        }
        catch (IOException e) {
            System.out.println("IO exception checking " + addr + ":" + openPort);
        }
        finally {
            if (soc != null) {
                try {
                    soc.close();
                } catch (IOException e) {
                    Log.e("HelperMethods", "isReachable: ", e);
                }
            }
        }
        // Every caught failure ends here with false, including a port out of range, which makes
        // the Socket constructor throw IllegalArgumentException.
        return false;
    }

    /**
     * Returns false when there is no Wi-Fi or mobile connection or when the url is malformed.
     */
    public static boolean isUrlReachable(String urlDestination, ConnectivityManager cm) {
        boolean urlIsReachable = false;

        if(! hasNetworkConnection(cm)) {
            System.out.println("There are no external connections");
        }  else {
            try {
                URL url = new URL(urlDestination);
                // getPort() is -1 when the url names no port, so the protocol's default port
                // is used instead.
                int port = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
                // Example: an https url with no port tries 443, and one ending in :8080 tries
                // 8080.
                urlIsReachable = isReachable( url.getHost(),  port);
            } catch( MalformedURLException mue ) {
                mue.printStackTrace();
            }
        }
        return urlIsReachable;
    }

}
