/*
 * Stand-in for the EDB certificate authority (part of the EDB gate stand-in, stubs/edbgate).
 * The real CA and its CRL host can't be had here. This one makes (or loads from its work folder)
 * its own root CA key and the gate's TLS server key, signs PKCS#10 requests (CACERTSIGN), issues
 * PKCS#12 files for an EID, and computes the CRL that EdbPKI fetches. Certificates and the CRL are
 * built with the JDK only (DER below, java.security signatures). No key of the built-in EDB root
 * CA exists or is made: the client trusts this CA through -Dedb.ca=<work>/ca.pem.
 */
package edbgate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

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
			caCert = sign(ca, kp.getPublic().getEncoded(), 3650, true);
			store(caFile, "ca", caKey, caCert);
			KeyPair skp = newKeyPair();
			X509Certificate scert = sign(new X500Principal("CN=localhost" + DN_TAIL), skp.getPublic().getEncoded(), 3650, false);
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

	private synchronized X509Certificate issue(int eid, X500Principal subject, byte[] spki) throws Exception {
		X509Certificate cert = sign(subject, spki, 3650, false);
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
		Der csr = new Der(req, 0);
		Der info = csr.child(0), alg = csr.child(1), sig = csr.child(2);
		Der subject = info.child(1), spki = info.child(2);
		Signature s = Signature.getInstance(signatureName(alg.child(0).oid()));
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki.tlv()));
		s.initVerify(key);
		s.update(info.tlv());
		byte[] bits = sig.value();
		if (!s.verify(bits, 1, bits.length - 1)) return null;
		X500Principal dn = new X500Principal(subject.tlv());
		if (!dn.getName().matches("(?:^|.*,)CN=S" + eid + "(?:,.*|$)")) return null;
		return pem("CERTIFICATE", issue(eid, dn, spki.tlv()).getEncoded());
	}

	/** Writes a PKCS#12 file with a new key and a certificate for "S&lt;eid&gt;" (the stub's --issue command). */
	void issuePKCS12(int eid, File file, char[] pass) throws Exception {
		KeyPair kp = newKeyPair();
		X509Certificate cert = issue(eid, new X500Principal("CN=S" + eid + DN_TAIL), kp.getPublic().getEncoded());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("S" + eid, kp.getPrivate(), pass, new X509Certificate[] {cert, caCert});
		try (OutputStream out = new FileOutputStream(file)) { ks.store(out, pass); }
	}

	/** The CRL (DER) of the certificates that a newer one for the same EID has replaced. */
	byte[] crl() throws Exception {
		ByteArrayOutputStream entries = new ByteArrayOutputStream();
		Date now = new Date();
		for (BigInteger serial : revoked()) entries.write(seq(integer(serial), time(now)));
		ByteArrayOutputStream tbs = new ByteArrayOutputStream();
		tbs.write(integer(BigInteger.ONE));
		tbs.write(SHA256_RSA);
		tbs.write(caCert.getSubjectX500Principal().getEncoded());
		tbs.write(time(now));
		tbs.write(time(new Date(now.getTime() + 7 * DAY)));
		if (entries.size() > 0) tbs.write(seq(entries.toByteArray()));
		byte[] tbsCertList = seq(tbs.toByteArray());
		return seq(tbsCertList, SHA256_RSA, bitString(signature(tbsCertList)));
	}

	// ---- DER ----

	static final byte[] SHA256_RSA = seq(oid("1.2.840.113549.1.1.11"), new byte[] {5, 0});

	private X509Certificate sign(X500Principal subject, byte[] spki, int days, boolean ca) throws Exception {
		Date from = new Date(System.currentTimeMillis() - DAY);
		byte[] extensions = ca
			? tlv(0xa3, seq(seq(oid("2.5.29.19"), tlv(1, new byte[] {(byte)0xff}), tlv(4, seq(tlv(1, new byte[] {(byte)0xff})))),
				seq(oid("2.5.29.15"), tlv(1, new byte[] {(byte)0xff}), tlv(4, new byte[] {3, 2, 1, 6}))))
			: new byte[0];
		byte[] tbs = seq(tlv(0xa0, integer(BigInteger.valueOf(2))), integer(new BigInteger(63, random).add(BigInteger.ONE)), SHA256_RSA,
			(ca ? subject : caCert.getSubjectX500Principal()).getEncoded(),
			seq(time(from), time(new Date(from.getTime() + days * DAY))), subject.getEncoded(), spki, extensions);
		byte[] der = seq(tbs, SHA256_RSA, bitString(signature(tbs)));
		return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
	}

	private byte[] signature(byte[] data) throws Exception {
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initSign(caKey);
		s.update(data);
		return s.sign();
	}

	private static String signatureName(String oid) {
		if (oid.equals("1.2.840.113549.1.1.5")) return "SHA1withRSA";
		if (oid.equals("1.2.840.113549.1.1.12")) return "SHA384withRSA";
		if (oid.equals("1.2.840.113549.1.1.13")) return "SHA512withRSA";
		return "SHA256withRSA";
	}

	static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int n = value.length;
		if (n < 128) out.write(n);
		else {
			byte[] len = BigInteger.valueOf(n).toByteArray();
			int off = len[0] == 0 ? 1 : 0;
			out.write(0x80 | (len.length - off));
			out.write(len, off, len.length - off);
		}
		out.write(value, 0, n);
		return out.toByteArray();
	}
	static byte[] seq(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p, 0, p.length);
		return tlv(0x30, out.toByteArray());
	}
	static byte[] integer(BigInteger v) { return tlv(2, v.toByteArray()); }
	static byte[] bitString(byte[] bits) {
		byte[] v = new byte[bits.length + 1];
		System.arraycopy(bits, 0, v, 1, bits.length);
		return tlv(3, v);
	}
	static byte[] time(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return tlv(0x17, f.format(d).getBytes(StandardCharsets.US_ASCII));
	}
	static byte[] oid(String dotted) {
		String[] ss = dotted.split("\\.");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Integer.parseInt(ss[0]) * 40 + Integer.parseInt(ss[1]));
		for (int i = 2; i < ss.length; i++) {
			long v = Long.parseLong(ss[i]);
			int shift = 63 - Long.numberOfLeadingZeros(v | 1);
			for (int k = shift / 7; k > 0; k--) out.write((int)(0x80 | ((v >> (7 * k)) & 0x7f)));
			out.write((int)(v & 0x7f));
		}
		return tlv(6, out.toByteArray());
	}

	/** A DER element read from bytes: its tag, value and nested elements. */
	static class Der {
		final byte[] buf;
		final int start, valueStart, end;
		Der(byte[] buf, int start) {
			this.buf = buf;
			this.start = start;
			int p = start + 1, n = buf[p++] & 0xff;
			if (n >= 128) {
				int k = n & 0x7f;
				n = 0;
				while (k-- > 0) n = (n << 8) | (buf[p++] & 0xff);
			}
			this.valueStart = p;
			this.end = p + n;
		}
		Der child(int i) {
			Der d = new Der(buf, valueStart);
			while (i-- > 0) d = new Der(buf, d.end);
			return d;
		}
		byte[] tlv() { return java.util.Arrays.copyOfRange(buf, start, end); }
		byte[] value() { return java.util.Arrays.copyOfRange(buf, valueStart, end); }
		String oid() {
			StringBuilder sb = new StringBuilder();
			int first = buf[valueStart] & 0xff;
			sb.append(first / 40).append('.').append(first % 40);
			long v = 0;
			for (int p = valueStart + 1; p < end; p++) {
				v = (v << 7) | (buf[p] & 0x7f);
				if ((buf[p] & 0x80) == 0) { sb.append('.').append(v); v = 0; }
			}
			return sb.toString();
		}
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
