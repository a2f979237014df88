/*
 * Stand-in for the EDB certificate authority (part of the EDB gate stand-in, stubs/edbgate).
 * The real CA and its CRL host can't be had here. This one makes (or loads from its work folder)
 * its own root CA key and the gate's TLS server key, signs PKCS#10 requests (CACERTSIGN), issues
 * PKCS#12 files for an EID, and computes the CRL that EdbPKI fetches. Certificates and the CRL are
 * built, and requests read and checked, with the bcpkix library (pom.xml). No key of the built-in
 * EDB root CA exists or is made: the client trusts this CA through -Dedb.ca=<work>/ca.pem.
 */
package edbgate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class StandInCA {
	static final String DN_TAIL = ",OU=EDB,O=Sample Academy,L=Sampletown,ST=Sampleshire,C=JP";
	static final char[] STORE_PASS = "edbgate".toCharArray();
	static final long DAY = 86400000L;

	final File work;
	PrivateKey caKey;
	X509Certificate caCert;
	KeyStore serverStore;
	private final SecureRandom random = new SecureRandom();

	/** Loads the CA and the server key from the work folder, or makes them there. */
	public StandInCA(File work) throws Exception {
		this.work = work;
		work.mkdirs();
		File caFile = new File(work, "ca.p12"), serverFile = new File(work, "server.p12");
		if (caFile.exists() && serverFile.exists()) {
			KeyStore ks = load(caFile);
			caKey = (PrivateKey)ks.getKey("ca", STORE_PASS);
			caCert = (X509Certificate)ks.getCertificate("ca");
			serverStore = load(serverFile);
		} else {
			KeyPair kp = newKeyPair();
			caKey = kp.getPrivate();
			X500Principal ca = new X500Principal("CN=EDB Stand-in Root CA" + DN_TAIL);
			caCert = sign(ca, kp.getPublic(), 3650, true);
			store(caFile, "ca", caKey, caCert);
			KeyPair skp = newKeyPair();
			X509Certificate scert = sign(new X500Principal("CN=localhost" + DN_TAIL), skp.getPublic(), 3650, false);
			serverStore = store(serverFile, "server", skp.getPrivate(), scert);
		}
		Files.write(new File(work, "ca.pem").toPath(), pem("CERTIFICATE", caCert.getEncoded()).getBytes(StandardCharsets.US_ASCII));
	}

	public File getCACertFile() { return new File(work, "ca.pem"); }

	/** TLS context of the gate: its server key, and this CA as the trust of client certificates. */
	SSLContext createSSLContext() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(serverStore, STORE_PASS);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", caCert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
		return ctx;
	}

	/** The EID of a client certificate ("S&lt;eid&gt;" as EdbPKI.getCommonName makes it), 0 when none. */
	static int eidOfCertificate(X509Certificate cert) {
		Matcher m = Pattern.compile("(?:^|,)CN=S(\\d+)(?:,|$)").matcher(cert.getSubjectX500Principal().getName());
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	// ---- certificates issued to users; a newer one for the same EID revokes the older ones ----

	private Map<BigInteger, Integer> issued() throws IOException {
		Map<BigInteger, Integer> map = new LinkedHashMap<BigInteger, Integer>();
		File f = new File(work, "issued.txt");
		if (!f.exists()) return map;
		for (String line : Files.readAllLines(f.toPath())) {
			String[] ss = line.trim().split("\\s+");
			if (ss.length == 2) map.put(new BigInteger(ss[0], 16), Integer.valueOf(ss[1]));
		}
		return map;
	}

	synchronized List<BigInteger> revoked() throws IOException {
		Map<BigInteger, Integer> map = issued();
		Map<Integer, BigInteger> latest = new LinkedHashMap<Integer, BigInteger>();
		for (Map.Entry<BigInteger, Integer> e : map.entrySet()) latest.put(e.getValue(), e.getKey());
		List<BigInteger> list = new ArrayList<BigInteger>();
		for (Map.Entry<BigInteger, Integer> e : map.entrySet())
			if (!e.getKey().equals(latest.get(e.getValue()))) list.add(e.getKey());
		return list;
	}

	boolean isRevoked(X509Certificate cert) throws IOException {
		return revoked().contains(cert.getSerialNumber());
	}

	private synchronized X509Certificate issue(int eid, X500Principal subject, PublicKey key) throws Exception {
		X509Certificate cert = sign(subject, key, 3650, false);
		try (OutputStream out = new FileOutputStream(new File(work, "issued.txt"), true)) {
			out.write((cert.getSerialNumber().toString(16) + " " + eid + "\n").getBytes(StandardCharsets.US_ASCII));
		}
		return cert;
	}

	/**
	 * CACERTSIGN: verifies the PKCS#10 request, whose CN must be "S&lt;eid&gt;", and returns the
	 * signed certificate in PEM, or null when the request is not acceptable.
	 */
	String signRequest(int eid, String requestText) throws Exception {
		Matcher m = Pattern.compile("-----BEGIN[^-]*-----(.*?)-----END[^-]*-----", Pattern.DOTALL).matcher(requestText);
		if (!m.find()) return null;
		byte[] req = Base64.getMimeDecoder().decode(m.group(1).replaceAll("\\s", ""));
		JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(req);
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) return null;
		X500Principal dn = new X500Principal(csr.getSubject().getEncoded());
		if (!dn.getName().matches("(?:^|.*,)CN=S" + eid + "(?:,.*|$)")) return null;
		return pem("CERTIFICATE", issue(eid, dn, csr.getPublicKey()).getEncoded());
	}

	/** Writes a PKCS#12 file with a new key and a certificate for "S&lt;eid&gt;" (the stub's --issue command). */
	void issuePKCS12(int eid, File file, char[] pass) throws Exception {
		KeyPair kp = newKeyPair();
		X509Certificate cert = issue(eid, new X500Principal("CN=S" + eid + DN_TAIL), kp.getPublic());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("S" + eid, kp.getPrivate(), pass, new X509Certificate[] {cert, caCert});
		try (OutputStream out = new FileOutputStream(file)) { ks.store(out, pass); }
	}

	/** The CRL (DER) of the certificates that a newer one for the same EID has replaced. */
	byte[] crl() throws Exception {
		Date now = new Date();
		JcaX509v2CRLBuilder b = new JcaX509v2CRLBuilder(caCert, now);
		b.setNextUpdate(new Date(now.getTime() + 7 * DAY));
		for (BigInteger serial : revoked()) b.addCRLEntry(serial, now, 0);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)).getEncoded();
	}

	/** A certificate of this CA (a self-signed root when ca) for the subject's key. */
	private X509Certificate sign(X500Principal subject, PublicKey key, int days, boolean ca) throws Exception {
		Date from = new Date(System.currentTimeMillis() - DAY);
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca ? subject : caCert.getSubjectX500Principal(),
			new BigInteger(63, random).add(BigInteger.ONE), from, new Date(from.getTime() + days * DAY), subject, key);
		if (ca) {
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		}
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
	}

	// ---- files ----

	private KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, random);
		return g.generateKeyPair();
	}
	private static KeyStore load(File f) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) { ks.load(in, STORE_PASS); }
		return ks;
	}
	private KeyStore store(File f, String alias, PrivateKey key, X509Certificate cert) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry(alias, key, STORE_PASS, alias.equals("ca") ? new X509Certificate[] {cert} : new X509Certificate[] {cert, caCert});
		try (OutputStream out = new FileOutputStream(f)) { ks.store(out, STORE_PASS); }
		return ks;
	}
	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n";
	}
}
