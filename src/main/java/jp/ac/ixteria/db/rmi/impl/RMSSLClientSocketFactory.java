/*
 * Builds one TLS socket factory for RMI client connections and keeps it in a static field that
 * every instance shares. initialize must succeed before createSocket is called, or createSocket
 * throws IOException. Because the field is static, createSocket uses whatever initialize set in
 * the JVM where it runs. initialize reads a password file, opens a PKCS#12 key store with that
 * password, and loads CA certificates and CRLs into PKIX trust parameters. Only after all of that
 * does it replace the shared factory.
 */
package jp.ac.ixteria.db.rmi.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.rmi.server.RMIClientSocketFactory;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509CertSelector;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * RMI のサーバ(UTLFリポジトリなど)へ SSL でつなぐ接続口．initialize で，信頼するCAの証明書(PEM)，
 * 利用者の鍵と証明書(PKCS#12 とそのパスワードを最初の行に書いたファイル)，失効リスト(CRL)のファイルを与える．
 */
public class RMSSLClientSocketFactory implements RMIClientSocketFactory, Serializable {
	private static final long serialVersionUID = 1L;

	private static SSLSocketFactory factory = null;

	/**
	 * Returns false and prints the error on any I/O or security failure. The previous factory
	 * stays in place because it is assigned only at the very end. A null array is not caught here
	 * and throws NullPointerException.
	 */
	public static synchronized boolean initialize(File[] caCerts, File pkcs12, File pass, File[] crls) {
		try {
			char[] password;
			try(BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(pass), StandardCharsets.UTF_8))) {
				String s = rd.readLine();
				// A file with no first line gives an empty password. The same password unlocks
				// both the store and the keys inside it.
				password = (s != null ? s : "").toCharArray();
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try(InputStream in = new FileInputStream(pkcs12)) {
				keys.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
			trust.load(null, null);
			int n = 0;
			// The alias counter runs across all files, so aliases ca-0, ca-1 and so on never
			// collide, even when one PEM file holds several certificates.
			for(File f : caCerts) {
				try(InputStream in = new FileInputStream(f)) {
					for(Certificate cert : cf.generateCertificates(in))
						trust.setCertificateEntry("ca-" + (n++), cert);
				}
			}
			List<CRL> l_crls = new ArrayList<>();
			for(File f : crls) {
				try(InputStream in = new FileInputStream(f)) {
					l_crls.addAll(cf.generateCRLs(in));
				}
			}
			// An X509CertSelector with no criteria accepts any target certificate.
			PKIXBuilderParameters pkix = new PKIXBuilderParameters(trust, new X509CertSelector());
			pkix.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(l_crls)));
			// Revocation checking is turned on only when at least one CRL was loaded.
			pkix.setRevocationEnabled(!l_crls.isEmpty());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			// The PKIX trust manager checks the server chain against the loaded CAs and, when
			// enabled, against the CRLs in the collection store.
			tmf.init(new CertPathTrustManagerParameters(pkix));
			SSLContext context = SSLContext.getInstance("TLS");
			// A null random source selects the platform default SecureRandom.
			context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			factory = context.getSocketFactory();
			return true;
		} catch(IOException | GeneralSecurityException ex) {
			System.err.println("RMSSLClientSocketFactory: " + ex);
			return false;
		}
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if(factory == null) throw new IOException("RMSSLClientSocketFactory is not initialized");
		return factory.createSocket(host, port);
	}
}
