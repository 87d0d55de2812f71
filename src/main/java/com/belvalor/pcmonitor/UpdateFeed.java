/*
 * Picks the signed update feed for the running build and validates its manifests. forInstall maps
 * the channel and package name to origins, manifest path, legacy file prefix and manual flag, and
 * throws when no pairing matches. latest walks the origins in order through a caller-supplied
 * Loader. read checks the RSA signature over the raw payload bytes, then the download URL, digest,
 * size, version and edition, before building a Release.
 */
package com.belvalor.pcmonitor;

import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

import org.json.JSONObject;

final class UpdateFeed
{
	final String[] origins;
	final String manifestPath;
	final String packageName;
	/**
	 * Null for the pilot and QA feeds, so their manifests must name packageName.
	 */
	final String legacyPrefix;
	/**
	 * True only for pilot and QA; read requires it before accepting a plain-HTTP download URL.
	 */
	final boolean manualOnly;

	private UpdateFeed( String[] origins, String path, String packageName,
		String legacyPrefix, boolean manualOnly )
	{
		this.origins = origins;
		manifestPath = path;
		this.packageName = packageName;
		this.legacyPrefix = legacyPrefix;
		this.manualOnly = manualOnly;
	}

	static UpdateFeed forInstall( String channel, String packageName, String qaOrigin )
		throws IOException
	{
		if( "release".equals( channel ) && packageName.equals(
			"com.belvalor.pcmonitor" ) )
		{
			return new UpdateFeed(
				new String[] { PRIMARY, FALLBACK }, "/v1/updates/android",
				packageName, "PCMonitor-", false );
		}
		if( "home".equals( channel ) && packageName.equals(
			"com.belvalor.pcmonitor.home" ) )
		{
			return new UpdateFeed(
				new String[] { FALLBACK }, "/v1/updates/android",
				packageName, "Aureolin-HOME-", false );
		}
		if( "pilot".equals( channel ) && packageName.equals(
			"com.belvalor.pcmonitor.pilot" ) )
		{
			return new UpdateFeed(
				new String[] { PRIMARY, FALLBACK },
				"/v1/updates/android-pilot", packageName, null, true );
		}
		// QA-канал доступен только debug-сборке с локальным адресом 127.0.0.1:18766.
		if( "debug".equals( channel ) && packageName.equals(
			"com.belvalor.pcmonitor.qa" ) &&
			"http://127.0.0.1:18766".equals( qaOrigin ) )
			return new UpdateFeed(
				new String[] { qaOrigin }, "/v1/updates/android-qa",
				packageName, null, true );
		// A FileNotFoundException, which is an IOException, reports that no feed fits this build.
		throw new FileNotFoundException(
			"Для этой сборки канал обновлений не настроен" );
	}

	/**
	 * Returns the first release newer than currentCode; an origin that answers with nothing newer
	 * doesn't stop the loop. With currentCode 40, a primary at 40 and a fallback at 41 give the
	 * fallback; if the primary fails and the fallback answers 40, the result is null.
	 */
	Release latest( long currentCode, byte[] publicKey, Loader origin )
		throws Exception
	{
		// Ошибка выбрасывается, только если ни один источник не ответил.
		Exception primary = null;
		boolean checked = false;
		for( String source : origins ) {
			try {
				Release release = read( source, publicKey, origin );
				checked = true;
				if( release.code > currentCode ) return release;
			} catch( Exception e ) {
				// When every origin fails, the last failure is the one rethrown.
				primary = e;
			}
		}
		if( !checked && primary != null ) throw primary;
		return null;
	}

	private static long integer( JSONObject manifest, String name )
		throws IOException
	{
		// Only Integer or Long values pass, so 1.5 or a quoted "12" is rejected.
		Object value = manifest.opt( name );
		if( value instanceof Integer || value instanceof Long )
			return ( (Number) value ).longValue();
		throw new IOException(
			"Некорректное поле манифеста: " + name );
	}

	Release read( String queried, byte[] publicKey, Loader loader )
		throws Exception
	{
		JSONObject signed = loader.get( queried, manifestPath );
		byte[] payload = Base64.decode( signed.getString( "payload" ), 0 );
		byte[] signature = Base64.decode( signed.getString( "signature" ), 0 );
		// Ограничиваем входные поля до проверки подписи: весь manifest не должен
		// становиться путём к чрезмерному расходу памяти.
		if( payload.length > 16384 ||
			signature.length > 1024 )
			throw new IOException(
				"Некорректный манифест обновления" );

		// Verification runs over the raw decoded bytes before any parsing, so the fields read
		// below come only from signed content.
		Signature verifier = Signature.getInstance( "SHA256withRSA" );
		verifier.initVerify( KeyFactory.getInstance( "RSA" ).generatePublic(
			new X509EncodedKeySpec( publicKey ) ) );
		verifier.update( payload );
		if( !verifier.verify( signature ) )
			throw new IOException(
				"Подпись обновления недействительна" );

		JSONObject payloadJson = new JSONObject(
			new String( payload, StandardCharsets.UTF_8 ) );
		URL origin = new URL( queried );
		URL url = new URL( payloadJson.getString( "url" ) );
		String version = payloadJson.getString( "version" );
		String digest = payloadJson.getString( "sha256" );
		String path = url.getPath();
		long size = integer( payloadJson, "size" );
		long code = integer( payloadJson, "versionCode" );
		// HTTP разрешён только для явно обозначеного local QA feed.
		// Даже там протокол, хост и порт URL должны совпадать с origin.
		boolean localTest = queried.equals( "http://127.0.0.1:18766" ) &&
			manualOnly && packageName.endsWith( ".qa" );

		// Beyond the protocol, host and port match, this rejects user info, a query or a fragment;
		// a path that isn't one file under /downloads/ ending in .apk; a digest other than 64 hex
		// digits; sizes outside 1 byte to 256 MiB; and versions unlike 1.4.2 or 1.4.2-beta.1, or
		// longer than 64 characters.
		if( (
			!url.getProtocol().equals( "https" ) && !localTest ) ||
			!url.getProtocol().equals(
				origin.getProtocol() ) ||
			!url.getHost().equalsIgnoreCase( origin.getHost() ) ||
			effectivePort( url ) != effectivePort( origin ) ||
			url.getUserInfo() != null || url.getQuery() != null ||
			url.getRef() != null ||
			!path.matches(
				"/downloads/[a-zA-Z0-9][a-zA-Z0-9._-]{0,126}\\.apk" ) ||
			!digest.matches( "[a-fA-F0-9]{64}" ) ||
			size < 1 || size > 268435456L ||
			code < 1 || !version.matches(
				"[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][a-zA-Z0-9.-]+)?" ) ||
			version.length() > 64 )
		{
			throw new IOException(
				"Некорректный манифест обновления" );
		}
		// Манифест должен указывать на эту редакцию: по packageName или,
		// без него, по имени файла с префиксом редакции.
		if( payloadJson.has( "packageName" ) ) {
			if( !packageName.equals( payloadJson.getString( "packageName" ) ) )
				throw new IOException(
					"Обновление предназначено для другой редакции" );
		} else if( legacyPrefix == null || !path.equals( "/downloads/" + legacyPrefix +
			version + ".apk" ) ) {
			// Reached when legacyPrefix is null or the path differs; with prefix PCMonitor- and
			// version 2.0.1, only /downloads/PCMonitor-2.0.1.apk passes.
			throw new IOException(
				"В манифесте отсутствует идентификатор этой редакции" );
		}
		// Lowercasing the digest lets sameArtifact match releases whose manifests differ only in
		// hex case.
		return new Release( queried, version, digest.toLowerCase(
			Locale.ROOT ), url.toString(), size, code );
	}

	static final String PRIMARY =
		"https://feed-one.example";
	static final String FALLBACK =
		"https://feed-two.example";

	private static int effectivePort( URL url )
	{
		// An https URL without a port and one with :443 both give 443, so an explicit default port
		// still matches.
		return url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
	}

	/**
	 * Supplies the signed envelope with base64 "payload" and "signature" fields for an origin and
	 * manifest path, so the fetching itself stays with the caller.
	 */
	interface Loader
	{
		JSONObject get( String origin, String path ) throws Exception;
	}

	static final class Release
	{
		final String origin;
		final String version;
		final String digest;
		final String url;
		final long size;
		final long code;

		Release( String origin, String version, String digest, String url,
			long size, long code )
		{
			this.origin = origin;
			this.version = version;
			this.digest = digest;
			this.url = url;
			this.size = size;
			this.code = code;
		}

		// Сравнивает код, размер, версию и SHA-256, не учитывая origin.
		boolean sameArtifact( Release other )
		{
			return code == other.code && size == other.size &&
				version.equals( other.version ) &&
				digest.equals( other.digest );
		}
	}
}
