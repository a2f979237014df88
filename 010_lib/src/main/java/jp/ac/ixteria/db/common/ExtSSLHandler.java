package jp.ac.ixteria.db.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
		this(rootCertificates, keyManagers, new File[0]);
	}

	/** crls(CRL のファイル)があれば，相手の証明書が失効していないことも確かめる． */
	public ExtSSLHandler(List<String> rootCertificates, KeyManager[] keyManagers, File[] crls) throws GeneralSecurityException, IOException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		int n = 0;
		for(String root : rootCertificates) {
			String pem = root.contains("-----BEGIN") ? root : Files.readString(Paths.get(root));
			for(Certificate cert : cf.generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))))
				ks.setCertificateEntry("root-" + (n++), cert);
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		if(crls.length == 0) tmf.init(ks);
		else {
			List<CRL> l_crls = new ArrayList<>();
			for(File crl : crls)
				try(InputStream in = new FileInputStream(crl)) {
					l_crls.addAll(cf.generateCRLs(in));
				}
			PKIXBuilderParameters params = new PKIXBuilderParameters(ks, new X509CertSelector());
			params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(l_crls)));
			params.setRevocationEnabled(true);
			tmf.init(new CertPathTrustManagerParameters(params));
		}
		context = SSLContext.getInstance("TLS");
		context.init(keyManagers, tmf.getTrustManagers(), null);
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return context.getSocketFactory();
	}
}
