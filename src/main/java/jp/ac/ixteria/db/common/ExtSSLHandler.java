/*
 * Builds a TLS SSLContext whose trust store is an empty in-memory KeyStore filled only with the
 * given root certificates, so peers are validated against those roots instead of the JVM's default
 * trust store. The key managers, possibly null, supply any client identity, and socket factories
 * come from the same context.
 */
package jp.ac.ixteria.db.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 与えたルート証明書だけを信頼する SSL の接続口．
 * 証明書は PEM の文字列か，PEM のファイル名で与える．
 */
public class ExtSSLHandler {
	private final SSLContext context;

	public ExtSSLHandler(List<String> rootCertificates, KeyManager[] keyManagers) throws GeneralSecurityException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream creates an empty store, which is required before entries can
		// be set.
		ks.load(null, null);
		int n = 0;
		for(String root : rootCertificates) {
			// Text containing a BEGIN marker is taken as PEM itself; anything else is treated as a
			// path and read as UTF-8.
			String pem = root.contains("-----BEGIN") ? root : Files.readString(Paths.get(root));
			// One PEM may hold several certificates; n keeps aliases unique across all inputs,
			// e.g. two files of two certificates each give root-0 to root-3.
			for(Certificate cert : cf.generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))))
				ks.setCertificateEntry("root-" + (n++), cert);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		context = SSLContext.getInstance("TLS");
		context.init(keyManagers, tmf.getTrustManagers(), null);
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return context.getSocketFactory();
	}
}
