/*
 * Builds and checks X.509 material for EDB: PEM normalization and parsing, RSA key pairs, PKCS#10
 * requests, PKCS#12 key stores, and validation against one CA certificate and its CRL. All of it
 * shares static state that initialize fills: a seeded random source, trust and optional key
 * managers, the CA certificate, the CRL and a TLS context. checkValidate, generateRSAKeyPair and
 * generateCertificateRequest call initialize without a key store on first use, but
 * createSSLSocketFactory does not, so initialize must have run before it. Tuple helpers at the end
 * turn a person, personification or host tuple into a subject name or a PEM string.
 */
package jp.ac.ixteria.edb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.RSAKeyGenParameterSpec;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.ac.ixteria.edb.tuple.EdbInethost;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbPersonification;

import sun.security.pkcs10.PKCS10;
import sun.security.x509.X500Name;

/** Public key infrastructure in EDB. */
public class EdbPKI
{
	/**
	 * Keeps only the text between the BEGIN and END markers and turns each whitespace character
	 * into a newline, so a certificate stored on one line with spaces becomes multi-line PEM. For
	 * example "x -----BEGIN CERTIFICATE----- AB CD -----END CERTIFICATE-----" gives the prefix,
	 * "\nAB\nCD\n" and the postfix, and the leading "x" is dropped.
	 */
	public static String certificate2pem(EDB edb, String certificate)
	{
    	        String prefix = "-----BEGIN CERTIFICATE-----";
                String postfix = "-----END CERTIFICATE-----";
		int f = certificate.indexOf(prefix) + prefix.length();
                int t = certificate.indexOf(postfix);
                String cert = prefix
			+ certificate.substring(f,t).replaceAll("\\s", "\n")
			+ postfix;
		return cert;
	}

	public static X509Certificate generateX509Certificate(EDB edb, String certificate)
	{
		// Normalizes first so certificates stored with spaces instead of line breaks still parse;
		// any parse error is traced and yields null.
		String cert = certificate2pem(edb, certificate);
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509Certificate)cf.generateCertificate
				(new ByteArrayInputStream(cert.getBytes()));
		} catch(Exception ex) {
			edb.trace(ex);
			return null;
		}
	}
	
	/**
	 * Set at the start of initialize, not at its end, so after a failed run the lazy callers do
	 * not retry it.
	 */
	private static boolean initialized = false;

	private static TrustManagerFactory edbpkiTMF = null;
	private static KeyManagerFactory edbpkiKMF = null;
	private static X509Certificate edbpkiCACert = null;
	private static X509CRL edbpkiCRL = null;
	private static SSLContext edbpkiSSLCtx = null;
	private static SecureRandom secureRandom;

	static boolean initialize(EDB edb, String pkcs12file, char[] passphrase)
	{
		// Fields assigned before a failure keep their values, so a later CRL fetch error leaves
		// the TLS context set but the CRL null.
		initialized = true;
		try {
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
			secureRandom.setSeed(secureRandom.generateSeed(20));
			
			edbpkiTMF = TrustManagerFactory.getInstance("SunX509");
			KeyStore ks = KeyStore.getInstance("PKCS12", "SunJSSE");
			KeyStore tks = KeyStore.getInstance("JKS");
			tks.load(null,null); 
			// A client key manager is built only when both file and passphrase are given;
			// otherwise the TLS context has trust managers only.
			if( pkcs12file != null && passphrase != null ){
				edbpkiKMF = KeyManagerFactory.getInstance("SunX509");
				ks.load(new FileInputStream(pkcs12file), passphrase);
				edbpkiKMF.init(ks, passphrase);
			}
			
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream is;
			// -Dedb.ca=<PEM file> names the CA to trust instead of the built-in one
			edbpkiCACert = (X509Certificate)cf.generateCertificate
				(is = System.getProperty("edb.ca") != null ? new FileInputStream(System.getProperty("edb.ca")) : new ByteArrayInputStream(
					("-----BEGIN CERTIFICATE-----\n" +
					 "MIIFdzCCBF+gAwIBAgIBADANBgkqhkiG9w0BAQUFADCBxDELMAkGA1UEBhMCSlAx\n" +
					 "EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n" +
					 "BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n" +
					 "MSUwIwYDVQQDExxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZI\n" +
					 "hvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMDUwMjA5\n" +
					 "MDk0NjQyWhcNMTUwMjA3MDk0NjQyWjCBxDELMAkGA1UEBhMCSlAxEjAQBgNVBAgT\n" +
					 "CVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoTG1Ro\n" +
					 "ZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSUwIwYDVQQD\n" +
					 "Exxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcNAQkBFh5l\n" +
					 "ZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggEiMA0GCSqGSIb3DQEBAQUA\n" +
					 "A4IBDwAwggEKAoIBAQDT7JxPbUAEJYVh6lnzOAuMSU6L4XjUk7r9hCwfii9HCkxf\n" +
					 "pai9GWKoBeN0RedhVVQZ7afDz3BMDDRfYjzwNmuq1Jo+VYWwjqhBVNlVihFnb8CI\n" +
					 "OPKMguxd+jd9q2XYFEOpveY/Ioj76DafYsnQUOxW1KGAg9RWeKHLnFVZ6MeeqRDU\n" +
					 "CtK/MkoBg27gs07dkDK8cvfaIcoDFjSZdTDuAHxqm72KD0j3nfeuvRdwcr5vmwUD\n" +
					 "XtNDCA1z7AulVjbdimgIWlnX4HolG7Yc79E+HTXuCMAvXFpx53hnHE10VWHyryz9\n" +
					 "vjxRaU+FOPJohTkGurgZQvLnzNUsufTwSWhF5ToPAgMBAAGjggFwMIIBbDAdBgNV\n" +
					 "HQ4EFgQUhQTxECDurRiFjHzoBTdvANiHxMYwgfEGA1UdIwSB6TCB5oAUhQTxECDu\n" +
					 "rRiFjHzoBTdvANiHxMahgcqkgccwgcQxCzAJBgNVBAYTAkpQMRIwEAYDVQQIEwlU\n" +
					 "b2t1c2hpbWExFzAVBgNVBAcTDlRva3VzaGltYSBDaXR5MSQwIgYDVQQKExtUaGUg\n" +
					 "VW5pdmVyc2l0eSBvZiBUb2t1c2hpbWExDDAKBgNVBAsTA0VEQjElMCMGA1UEAxMc\n" +
					 "cm9vdC1jYS5kYi50b2t1c2hpbWEtdS5hYy5qcDEtMCsGCSqGSIb3DQEJARYeZWRi\n" +
					 "LWFkbWluQGRiLnRva3VzaGltYS11LmFjLmpwggEAMAwGA1UdEwQFMAMBAf8wCwYD\n" +
					 "VR0PBAQDAgEGMDwGA1UdHwQ1MDMwMaAvoC2GK2h0dHBzOi8vY2EuZGIudG9rdXNo\n" +
					 "aW1hLXUuYWMuanAvY2EvY2VydC5jcmwwDQYJKoZIhvcNAQEFBQADggEBAKPcuwTp\n" +
					 "CGOa2EYO4I1PovLMBVfyQ69iMbr+8SJPApJOHYIteFBD1Y0wFyEuRpgEFvUuI80n\n" +
					 "3of6M1fJ7GStolJlmB6wLgcmyGe4fyxEkT2Tuv3YtnB8kp6rd0K3vxzSsZ5Luo5P\n" +
					 "GbvpxUrq/NETWLbMQNq7B0j7EisABQYWwXYzS/Yu3790v4IrOVvlayajkaNIbDfO\n" +
					 "4d1sUpM/IQXWWcWWO9j+ppjVFR3NGfkIg4KczQyERwEKoDIC4B0wVLaMhLXd/b2x\n" +
					 "VAuqd3zChTh7bQRUb2FyvzFT91JoGfJociGt6Il+EvHo+4A29Ky33Cvt/4abSjIT\n" +
					 "3px51gZ27/bUDt8=\n" +
					 "-----END CERTIFICATE-----").getBytes()));
			is.close();
			// The in-memory trust store holds exactly one entry, the CA certificate, so only
			// chains issued by it pass the trust manager.
			tks.setCertificateEntry("ROOT", edbpkiCACert);
			edbpkiTMF.init(tks);

			edbpkiSSLCtx = SSLContext.getInstance("TLS");
			if( edbpkiKMF != null ) 
				edbpkiSSLCtx.init(edbpkiKMF.getKeyManagers(), 
						  edbpkiTMF.getTrustManagers(), 
						  secureRandom);
			else
				edbpkiSSLCtx.init(null, 
						  edbpkiTMF.getTrustManagers(), 
						  secureRandom);
			// Replaces the process-wide default for every HttpsURLConnection, so the CRL download
			// below already uses this trust setup when its address is HTTPS.
			HttpsURLConnection.setDefaultSSLSocketFactory
				(edbpkiSSLCtx.getSocketFactory());

			// The CRL address comes from the edb.crl system property when it is set.
			edbpkiCRL = (X509CRL)cf.generateCRL
				(is = (new URL(System.getProperty("edb.crl", "http://ca.example/ca/cert.crl"))).openStream());
			is.close();
		} catch(NoSuchAlgorithmException ex) {
			edb.traceAlert(ex);
			return false;
		} catch(CRLException ex) {
			edb.traceAlert(ex);
			return false;
		} catch(KeyManagementException ex) {
			edb.traceAlert(ex);
			return false;
		} catch(KeyStoreException ex) {
			edb.traceAlert(ex);
			return false;
		} catch(CertificateException ex) {
			edb.traceAlert(ex);
			return false;
		} catch(UnrecoverableKeyException ex) {
			edb.traceAlert(ex);
			return false;
		} catch(NoSuchProviderException ex) {
			edb.traceAlert(ex);
			return false;
		} catch(IOException ex) {
			edb.traceAlert(ex);
			return false;
		}
		return true;
	}

	public static SSLSocketFactory createSSLSocketFactory()
	{
		// Precondition: initialize must have reached the TLS context step, since the context is
		// not built lazily here.
		return edbpkiSSLCtx.getSocketFactory();
	}

        /**
         * Checks in order: the certificate's validity window, its signature by the CA key, the
         * CRL's own signature, revocation, then the trust managers with auth type "RSA". Any
         * failing step returns false.
         */
        public static boolean checkValidate(EDB edb, X509Certificate certificate)
	{
		try {
			certificate.checkValidity();
			// Initialization runs only after the validity window passed, so an expired certificate
			// never triggers the CRL download.
			if( !initialized ) initialize(edb, null, null);
		} catch( Exception ex ) {
			edb.trace(ex);
			return false;
		}
		if( edbpkiTMF == null ) return false;
		if( edbpkiCACert == null ) return false;

		try {
			certificate.verify(edbpkiCACert.getPublicKey());
			// With no CRL loaded, both this signature check and the revocation check below are
			// skipped.
			if( edbpkiCRL != null ) edbpkiCRL.verify(edbpkiCACert.getPublicKey());
		} catch( Exception ex ) {
			edb.trace(ex);
			return false;
		}
		
		if( edbpkiCRL != null && edbpkiCRL.isRevoked(certificate) ) return false;

		TrustManager[] tms = edbpkiTMF.getTrustManagers();
		if( tms != null && tms.length != 0 ){
			// The first X509TrustManager that accepts the single-certificate chain gives true;
			// rejections are traced and the loop tries the next one.
			for( int i = 0; i < tms.length; i++ ){
				if( tms[i] instanceof X509TrustManager ){
					X509TrustManager tm = (X509TrustManager)tms[i];
					try {
						tm.checkClientTrusted(new X509Certificate[]{certificate}, "RSA");
						return true;
					} catch( Exception ex ) {
						edb.trace(ex);
					}
				}
			}
			return false;
		}
		return false;
	}

	public static KeyPair generateRSAKeyPair(EDB edb)
	{
		if( !initialized ) initialize(edb, null, null);
		try {
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			// 2048-bit modulus with public exponent F4, that is 65537, drawn from the shared
			// random source seeded in initialize.
			RSAKeyGenParameterSpec kgps = new RSAKeyGenParameterSpec(2048, 
                                                             RSAKeyGenParameterSpec.F4);
			kpg.initialize(kgps, secureRandom);
			return kpg.genKeyPair();
		} catch(InvalidAlgorithmParameterException ex){
			edb.traceAlert(ex);
		} catch(NoSuchAlgorithmException ex){
			edb.traceAlert(ex);
		}
		return null;
	}

	public static String getCommonName(EdbTuple subject)
	{
		if( subject == null ) return "";
		// Persons and personifications share the form "S" plus entity id, so entity id 1234 gives
		// "S1234"; hosts use their FQDN, any other tuple gives the empty string.
		if( subject instanceof EdbPerson ) return new StringBuffer().append("S").append(subject.getEID()).toString();
		if( subject instanceof EdbPersonification ) return new StringBuffer().append("S").append(subject.getEID()).toString();
		if( subject instanceof EdbInethost ) return ((EdbInethost)subject).getFQDN();		
		return "";
	}

	public static PKCS10 generateCertificateRequest(EDB edb, EdbTuple subject, KeyPair kp)
	{
		if( !initialized ) initialize(edb, null, null);
		String cn = getCommonName(subject);
		// Subjects without a usable common name, including null tuples, get no request.
		if( !EdbText.isValid(cn) ) return null;
		try {
			PrivateKey privkey = kp.getPrivate();
			PublicKey pubkey = kp.getPublic();
			PKCS10 pkcs10 = new PKCS10(pubkey);
			// The X500Name arguments are common name, organizational unit, organization, locality,
			// state and country; the request is signed with the pair's own private key.
			pkcs10.encodeAndSign(
				new X500Name(
					cn, 
					"EDB",
					"Example University",
					"Example City",
					"Example Prefecture",
					"JP"),
				privkey, "SHA256withRSA");
			return pkcs10;
		} catch(InvalidKeyException ex){
			edb.traceAlert(ex);
		} catch(NoSuchAlgorithmException ex){
			edb.traceAlert(ex);
		} catch(SignatureException ex) {
			edb.traceAlert(ex);
		} catch(IOException ex){
			edb.traceAlert(ex);
		}
		return null;
	}

	public static boolean storePKCS12(EDB edb, File file, char[] password, 
					  String alias, X509Certificate mycert, KeyPair kp)
	{
		try {
			// Starts from an empty store, so the file gets exactly one key entry under alias,
			// whose chain is just mycert.
			KeyStore ks = KeyStore.getInstance("PKCS12", "SunJSSE");
			ks.load(null,null); 
			ks.setKeyEntry(alias, 
				       kp.getPrivate(), 
                                       password, 
                                       new X509Certificate[]{mycert});
			// The same password protects the key entry and the whole store, and any existing file
			// is overwritten.
			ks.store(new FileOutputStream(file), password);
			return true;
		} catch(NoSuchAlgorithmException ex) {
			edb.traceAlert(ex);
		} catch(KeyStoreException ex) {
			edb.traceAlert(ex);
		} catch(CertificateException ex) {
			edb.traceAlert(ex);
		} catch(NoSuchProviderException ex) {
			edb.traceAlert(ex);
		} catch(IOException ex) {
			edb.traceAlert(ex);
		}
		return false;
	}

	public static EdbColumn getCertificateColumn(EdbTuple tuple)
	{
		if( tuple == null ) return null;
		// The tuple's table decides which column holds the certificate.
		return tuple.getTable().getCertificateColumn();
	}

	public static String getCertificatePEM(EdbTuple tuple)
	{
		if( tuple == null ) return null;
		String cert = tuple.getCertificate();
		if( EdbText.isValid(cert) )
			return EdbPKI.certificate2pem(tuple.getEDB(), cert);
		return null;		
	}
}
