/*
 * Keeps per-PC Wake-on-LAN state in the "local-wake" preferences and sends the wake packet from
 * the phone. trustSnapshot and snapshotDenied store or drop a "lan:" identity (boot marker,
 * network handle and MAC) together with its "lan-at:" attempt time. trusted rebuilds that identity
 * for the current network to decide whether waking is allowed. describe annotates the host's wake
 * block, enqueue saves a "queued" job with wall-clock and elapsed-realtime deadlines and starts
 * WakeService, and send broadcasts while that job stays queued. The static synchronized methods
 * serialize these read-modify-write steps on the class lock.
 */
package com.belvalor.pcmonitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;

import org.json.JSONObject;

final class PhoneWake
{
	/**
	 * Random per-process marker that boot uses when the device reports no boot count, so a process
	 * restart then invalidates stored trust and queued jobs just as a reboot would.
	 */
	private static final String PROCESS = UUID.randomUUID().toString();
	static SharedPreferences prefs( Context context ) { return context.getSharedPreferences( "local-wake", Context.MODE_PRIVATE ); }
	private static long now() { return System.currentTimeMillis() / 1000; }

	private static String boot( Context context )
	{
		int value = Settings.Global.getInt( context.getContentResolver(), Settings.Global.BOOT_COUNT, -1 );
		return value < 0 ? PROCESS : Integer.toString( value );
	}

	/**
	 * Any change of boot, network object or MAC yields a different string, so stored trust stops
	 * matching; boot 12, handle 100 and MAC aa:bb:cc:dd:ee:ff give "12:100:aa:bb:cc:dd:ee:ff".
	 */
	private static String identity( Context context, Network network, String mac )
	{
		return boot( context ) + ":" + network.getNetworkHandle() + ":" + mac;
	}

	/**
	 * Called with a snapshot that the paired PC answered over the pinned LAN connection at ip:port.
	 * attemptStarted (elapsedRealtime) is kept beside the trust, so a later denial of an attempt
	 * that started after it drops the trust (snapshotDenied).
	 */
	static synchronized void trustSnapshot( Context context, String key, JSONObject stored, Network network,
		String ip, int port, JSONObject status, long attemptStarted )
	{
		String mac = status.optString( "wake_mac", "" );
		SharedPreferences local = prefs( context );

		// Trust is removed rather than kept stale when control is off or the MAC isn't six
		// lowercase hex pairs joined by colons; an uppercase "AA:BB:..." fails the pattern.
		if( !status.optBoolean( "control_enabled" ) || !mac.matches( "(?:[0-9a-f]{2}:){5}[0-9a-f]{2}" ) ) {
			local.edit().remove( "lan:" + key ).remove( "lan-at:" + key ).apply();
			return;
		}

		// Built from the snapshot's wake_mac, while trusted later uses the host's phone_wake_mac,
		// so waking is only available when both report the same MAC on the same network and boot.
		String value = identity( context, network, mac );
		// Writes only when the identity changes or this attempt is newer than the stored trust.
		if( !value.equals( local.getString( "lan:" + key, "" ) ) || local.getLong( "lan-at:" + key, 0 ) < attemptStarted )
			local.edit().putString( "lan:" + key, value ).putLong( "lan-at:" + key, attemptStarted ).apply();
	}

	/**
	 * A 401 or 403 for a snapshot attempt that started no earlier than the stored trust drops the
	 * trust; an older attempt's denial leaves a newer trust alone.
	 */
	static synchronized void snapshotDenied( Context context, String key, Http.Status error, long attemptStarted )
	{
		SharedPreferences local = prefs( context );
		// Equal times count as no earlier, so a denial of the very attempt that granted trust
		// removes it: with trust stored at 5000, a denial of an attempt started at 5000 drops it
		// and one started at 4999 does not.
		if( ( error.code == 401 || error.code == 403 ) && attemptStarted >= local.getLong( "lan-at:" + key, 0 ) )
			local.edit().remove( "lan:" + key ).remove( "lan-at:" + key ).apply();
	}

	/**
	 * Reads the relay's descriptor of this device with the stored device token, as WakeService does,
	 * and throws PcIdentity.Mismatch when it contradicts the stored record. stored is not changed.
	 */
	static JSONObject descriptor( Context context, String key, JSONObject stored ) throws Exception
	{
		JSONObject live = Http.json( new java.net.URL( MonitorLink.origin( context ) + "/v1/device" ),
			null, "GET", stored.getString( "token" ), null, null, 3000 );
		MonitorLink.verifyDescriptor( key, new JSONObject( stored.toString() ), live );
		return live;
	}

	static synchronized void forget( Context context, String key )
	{
		prefs( context ).edit().remove( "job:" + key ).remove( "lan:" + key ).remove( "lan-at:" + key ).apply();
	}

	static synchronized JSONObject job( Context context, String key ) throws Exception
	{
		JSONObject value = new JSONObject( prefs( context ).getString( "job:" + key, "{}" ) );
		// The elapsed-realtime deadline still holds if the wall clock is moved, and the boot check
		// is needed because elapsedRealtime restarts from zero after a reboot, which would
		// otherwise stretch until_elapsed.
		boolean expired = "queued".equals( value.optString( "state" ) ) && ( now() >= value.getLong( "expires_at" ) || SystemClock.elapsedRealtime() >= value.getLong( "until_elapsed" ) || !boot( context ).equals( value.getString( "boot" ) ) );
		if( expired )
			finish( context, key, value, "expired" );
		return value;
	}

	private static void save( Context context, String key, JSONObject value )
	{
		prefs( context ).edit().putString( "job:" + key, value.toString() ).apply();
	}

	static synchronized void finish( Context context, String key, JSONObject value, String state ) throws Exception
	{
		value.put( "state", state );
		save( context, key, value );
		// Only a queued job ends "awake", so the PC's wake notice is posted once per job.
		if( "awake".equals( state ) )
			PcNotifications.woke( context, key, context.getSharedPreferences( "pc-alerts", Context.MODE_PRIVATE ).getString( "name:" + key, "" ) );
	}

	/**
	 * Returns the network only when PairNetwork finds one for the host's lan_ip and the identity
	 * rebuilt with phone_wake_mac equals the stored "lan:" value; absent trust reads as "" and
	 * can't match, since an identity always contains two colons.
	 */
	private static Network trusted( Context context, String key, JSONObject status ) throws Exception
	{
		String lan = status.optString( "lan_ip", "" );
		String mac = status.optString( "phone_wake_mac", "" );
		Network network = PairNetwork.local( context, lan );
		String identity = network == null ? "" : identity( context, network, mac );
		return network != null && identity.equals( prefs( context ).getString( "lan:" + key, "" ) ) ? network : null;
	}

	static synchronized JSONObject describe( Context context, String key, JSONObject host ) throws Exception
	{
		JSONObject wake = host.optJSONObject( "wake" );
		if( wake == null || !"phone".equals( wake.optString( "transport" ) ) ) return host;

		JSONObject job = job( context, key );
		String reason = "";
		// The checks run in order (online, then missing MAC, then trust), and the first that
		// applies sets the reason; an empty reason means available. A queued job whose host came
		// online is closed as "awake".
		if( host.optBoolean( "online" ) ) {
			if( "queued".equals( job.optString( "state" ) ) )
				finish( context, key, job, "awake" );
			reason = "Компьютер уже в сети.";
		} else if( host.isNull( "phone_wake_mac" ) ) {
			reason = "Компьютер ещё не передал MAC-адрес или управление отключено.";
		} else if( trusted( context, key, host ) == null ) {
			reason = "Откройте графики работающего ПК по Wi-Fi, чтобы подтвердить эту локальную сеть.";
		}

		return host.put( "wake", wake.put( "available", reason.isEmpty() )
			.put( "reason", reason ).put( "state", job.optString( "state", "idle" ) )
			.put( "expires_at", job.opt( "expires_at" ) == null ? JSONObject.NULL : job.opt( "expires_at" ) )
			.put( "attempts", job.optInt( "attempts" ) ) );
	}

	static synchronized JSONObject enqueue( Context context, String key, JSONObject host, long requestedExpiry ) throws Exception
	{
		JSONObject wake = describe( context, key, host ).getJSONObject( "wake" );
		if( !wake.getBoolean( "available" ) ) throw new IllegalStateException( wake.getString( "reason" ) );

		if( !"queued".equals( wake.optString( "state" ) ) ) {
			long elapsed = now();
			// Expiry is capped at ten minutes from now, and a requestedExpiry of 0 or less means
			// the full ten. With now 1000: requested 1300 gives 1300, 2000 gives 1600, and 900
			// gives 900, which fails the next check.
			long expiresAt = Math.min( elapsed + 600, requestedExpiry > 0 ? requestedExpiry : elapsed + 600 );
			if( expiresAt <= elapsed )
				throw new Http.Status( 401, "Срок доступа истёк" );
			// until_elapsed turns the remaining seconds into milliseconds on the elapsedRealtime
			// clock; 300 seconds left adds 300000.
			save( context, key, new JSONObject()
				.put( "state", "queued" )
				.put( "attempts", 0 )
				.put( "expires_at", expiresAt )
				.put( "boot", boot( context ) )
				.put( "until_elapsed", SystemClock.elapsedRealtime() + ( expiresAt - elapsed ) * 1000 ) );
		}

		Intent service = new Intent( context, WakeService.class );
		try {
			if( Build.VERSION.SDK_INT >= 26 ) context.startForegroundService( service );
			else context.startService( service );
		} catch( RuntimeException ex ) {
			// If the service can't be started, the queued job is closed as expired before
			// rethrowing, so no job waits without a worker.
			finish( context, key, job( context, key ), "expired" );
			throw ex;
		}

		return describe( context, key, host ).getJSONObject( "wake" );
	}

	static synchronized void send( Context context, String key, JSONObject host ) throws Exception
	{
		JSONObject job = job( context, key );
		if( !"queued".equals( job.optString( "state" ) ) ) return;
		if( host.optBoolean( "online" ) ) {
			finish( context, key, job, "awake" );
			return;
		}

		Network network = trusted( context, key, host );
		if( network == null ) return;

		String lan = host.getString( "lan_ip" );
		byte[] packet = WakePacket.magic( host.getString( "phone_wake_mac" ) );
		byte[] destination = InetAddress.getByName( lan ).getAddress();
		ConnectivityManager connectivity =
			(ConnectivityManager) context.getSystemService(
				Context.CONNECTIVITY_SERVICE );
		LinkProperties properties =
			connectivity.getLinkProperties( network );
		if( properties == null )
			return;

		// Проверяем только адреса сопряжённой сети. Так Wake-on-LAN
		// не отправляется через маршрут Интернета или VPN.
		for( LinkAddress route : properties.getLinkAddresses() ) {
			// Each link address of the paired network yields a broadcast address from its prefix
			// and the PC's address; addresses with no result or a non-local broadcast are skipped.
			byte[] broadcast = WakePacket.broadcast(
				route.getAddress().getAddress(),
				route.getPrefixLength(), destination );
			if( broadcast == null
				|| !Http.localIp(
					InetAddress.getByAddress( broadcast ).getHostAddress() ) )
				continue;

			try( DatagramSocket socket =
				new DatagramSocket( 0, route.getAddress() ) ) {
				network.bindSocket( socket );
				socket.setBroadcast( true );
				// Последняя проверка перед пакетом не позволяет уйти команде после expires_at.
				if( now() >= job.getLong( "expires_at" ) ||
					SystemClock.elapsedRealtime() >= job.getLong( "until_elapsed" ) )
					return;
				socket.send( new DatagramPacket(
					packet, packet.length,
					InetAddress.getByAddress( broadcast ), 9 ) );
			}

			// The attempt is counted only after a packet was sent, and the method returns after
			// the first usable address, so each call sends at most one packet.
			job.put( "attempts", job.optInt( "attempts" ) + 1 );
			save( context, key, job );
			return;
		}
	}
}
