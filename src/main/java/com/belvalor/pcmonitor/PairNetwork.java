/*
 * Chooses which Android network to use for reaching a host on the local network, and probes a URL
 * through it. local prefers the active network. If the active network is a VPN, it instead
 * searches all networks for a Wi-Fi or Ethernet link whose IPv4 subnet contains the host. It
 * returns null when no such network exists.
 */
package com.belvalor.pcmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;

import javax.net.ssl.SSLPeerUnverifiedException;

final class PairNetwork {
    static Network local(Context context,String host) throws Exception {
        // Hosts that fail Http.localIp never get a network.
        if(!Http.localIp(host))return null;
        ConnectivityManager manager=context.getSystemService(ConnectivityManager.class);
        Network active=manager.getActiveNetwork(); if(active==null)return null;
        NetworkCapabilities caps=manager.getNetworkCapabilities(active);
        InetAddress target=InetAddress.getByName(host);
        if(matchesLocal(manager.getLinkProperties(active),caps,target))return active;
        if(caps!=null&&caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))for(Network network:manager.getAllNetworks())if(matchesLocal(manager.getLinkProperties(network),manager.getNetworkCapabilities(network),target))return network;
        return null;
    }
    // True when the target shares an IPv4 subnet with a Wi-Fi or Ethernet link that is not a VPN.
    private static boolean matchesLocal(LinkProperties links,NetworkCapabilities caps,InetAddress target){ if(links==null||caps==null||caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)||(!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))return false;
        // The mask is built byte by byte. For example, prefix 20 gives masks FF, FF and F0, and
        // the loop then stops. A prefix of 0 is skipped so a catch-all address cannot match every
        // target.
        for(LinkAddress address:links.getLinkAddresses())if(address.getAddress() instanceof Inet4Address&&address.getPrefixLength()!=0){byte[] a=address.getAddress().getAddress(),b=target.getAddress(); int bits=address.getPrefixLength(); boolean same=true; for(int i=0;i<a.length&&bits>0;i++,bits-=8){int mask=0xFF<<(8-Math.min(8,bits))&0xFF;if(((a[i]^b[i])&mask)!=0){same=false;break;}} if(same)return true;}
        return false; }
    /**
     * Any HTTP response counts as reachable, including an error status (Http.Status). A PC
     * identity mismatch or an unverified TLS peer is re-thrown as Mismatch. Any other IOException
     * means not reachable.
     */
    static boolean reachable(Network network,URL url,String key) throws Exception { try{Http.json(url,key,"GET",null,null,network);return true;}catch(Http.Status supported){return true;}catch(PcIdentity.Mismatch|SSLPeerUnverifiedException rejected){throw new PcIdentity.Mismatch();}catch(IOException unsupported){return false;} }
}
