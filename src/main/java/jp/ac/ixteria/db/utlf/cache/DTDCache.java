/*
 * Resolves XML external entities by downloading each system ID once. Later requests for the same
 * system ID are served from bytes kept in memory for the life of this object.
 */
package jp.ac.ixteria.db.utlf.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * XML の外部実体(DTD など)を取ってきて覚えておく EntityResolver．HTTPS は与えた接続口で繋ぐ．
 */
public class DTDCache implements EntityResolver {
	private final SSLSocketFactory sslSocketFactory;
	private final Map<String, byte[]> cache = new HashMap<>();

	public DTDCache(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException {
		// Returning null lets the parser fall back to its own resolution. The same happens when
		// the system ID is not a valid absolute URL.
		if(systemId == null) return null;
		byte[] b;
		// The lock covers only map access, so a slow download does not block other lookups.
		synchronized(cache) {
			b = cache.get(systemId);
		}
		if(b == null) {
			URLConnection con;
			try {
				con = new URI(systemId).toURL().openConnection();
			} catch(URISyntaxException | IllegalArgumentException ex) {
				return null;
			}
			// Only HTTPS connections get the given socket factory; other schemes keep their
			// defaults.
			if(con instanceof HttpsURLConnection && sslSocketFactory != null)
				((HttpsURLConnection)con).setSSLSocketFactory(sslSocketFactory);
			try(InputStream in = con.getInputStream()) {
				b = in.readAllBytes();
			}
			synchronized(cache) {
				cache.put(systemId, b);
			}
		}
		// A fresh stream over the cached bytes is made on every call, because the parser consumes
		// the stream it receives.
		InputSource is = new InputSource(new ByteArrayInputStream(b));
		is.setPublicId(publicId);
		is.setSystemId(systemId);
		return is;
	}
}
