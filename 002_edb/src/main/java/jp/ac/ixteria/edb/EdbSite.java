/*
 * Site-wide constants for one deployment: display names, host names and the URLs and mail
 * addresses built from them, entity IDs for tables, organizations, titles, degrees and languages,
 * settings for the DNS and certificate menus, a CA certificate in PEM form, gateway endpoints, and
 * class names for extended handling. Every field of an interface is implicitly public, static and
 * final, so package classes read these values by name or by implementing the interface. The String
 * and int constants are compile-time constants that Java inlines into the classes using them, so
 * those classes must be recompiled after any change.
 */
package jp.ac.ixteria.edb;

interface EdbSite {
    boolean THE_UNIVERSITY_OF_TOKUSHIMA = true;
    String NAME_OF_DATABASE = "サンプル学園 教育・研究者情報データベース";
    String NAME_OF_DB = "EDB";

    /**
     * Nothing is derived from this host; EDB_PKI_CA_EDBGATE_SERVER copies it, so the PKI gateway
     * follows any change here.
     */
    String WHOIS_SERVER = "db.edb.example";
    String WEB_SERVER = "web.edb.example";
    /**
     * Built by concatenation, so the portal, server URL, admin address and EDBGATE_SERVER_CONFIG
     * all follow WEB_SERVER, but DTD_SERVER and EDB_PKI_ROOT_CRT_URI spell the same host as
     * separate literals and must be edited by hand.
     */
    String WEB_PORTAL_URL = "http://" + WEB_SERVER;
    String WEB_SERVER_URL = "https://" + WEB_SERVER;
    String EDB_ADMIN_MAILADDR = "edb-admin@" + WEB_SERVER;
    String CMS_SERVER_URL = "http://cms.edb.example";
    String GUIDE_URL = CMS_SERVER_URL + "/EDB/share/guide";
    String EDB_DIST_URL = CMS_SERVER_URL + "/dist/EDB";
    String JAVA_DIST_URL = EDB_DIST_URL + "/Java";
    /**
     * Spelled out separately from EDB_ADMIN_MAILADDR, so a change of host or mailbox has to be
     * made in both.
     */
    String EDB_ADMIN_MAILADDR_SHOW = "edb-admin (at) web (dot) edb (dot) example";
    String DTD_SERVER = "web.edb.example";

    String EDB_WG_NAME = "EDB Working Group";

    /**
     * These numbers are entity IDs in the database and are used as given.
     */
    int EDB_TABLE_PERSON_EID = 10014;
    int EDB_TABLE_PERSONIFICATION_EID = 10015;
    /**
     * Both organization constants hold the same ID, which CAPTION_OMIT_LIST also contains.
     */
    int ORGAN_TOP_EID = 10992;
    int ORGAN_UNIV_EID = 10992;

    /* DNS管理サードメニュー 関係 */
    boolean EDB_MANAGE_DNS = true;
    /**
     * The value is a prefix length in bits.
     */
    int EDB_DNS_MINIMUM_SUBNETMASK = 16;

    /* 電子認証管理サードメニュー 関係 */
    boolean EDB_MANAGE_PKI = true;
    /**
     * RSA key size in bits and certificate lifetime in days; 3650 days is about ten years.
     */
    int EDB_PKI_RSA_BITs = 2048;
    int EDB_PKI_CERTIFICATE_DAYs = 3650;
    /**
     * Attribute values for the X.509 distinguished name: C (country), ST (state or province), L
     * (locality), O (organization) and OU (organizational unit).
     */
    String EDB_PKI_DN_C = "JP";
    String EDB_PKI_DN_ST = "Northland";
    String EDB_PKI_DN_L = "Riverside";
    String EDB_PKI_DN_O = "Sample Academy";
    String EDB_PKI_DN_OU = "EDB";
    /**
     * PEM text: a BEGIN line and base64 lines, each ending in a newline, then an END line with no
     * trailing newline.
     */
    String EDB_PKI_CACERT
	= "-----BEGIN CERTIFICATE-----\n"
	+ "MIIFdzCCBF+gAwIBAgIBADANBgkqhkiG9w0BAQUFADCBxDELMAkGA1UEBhMCSlAx\n"
	+ "EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n"
	+ "BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n"
	+ "MSUwIwYDVQQDExxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZI\n"
	+ "hvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMDUwMjA5\n"
	+ "MDk0NjQyWhcNMTUwMjA3MDk0NjQyWjCBxDELMAkGA1UEBhMCSlAxEjAQBgNVBAgT\n"
	+ "CVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoTG1Ro\n"
	+ "ZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSUwIwYDVQQD\n"
	+ "Exxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcNAQkBFh5l\n"
	+ "ZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggEiMA0GCSqGSIb3DQEBAQUA\n"
	+ "A4IBDwAwggEKAoIBAQDT7JxPbUAEJYVh6lnzOAuMSU6L4XjUk7r9hCwfii9HCkxf\n"
	+ "pai9GWKoBeN0RedhVVQZ7afDz3BMDDRfYjzwNmuq1Jo+VYWwjqhBVNlVihFnb8CI\n"
	+ "OPKMguxd+jd9q2XYFEOpveY/Ioj76DafYsnQUOxW1KGAg9RWeKHLnFVZ6MeeqRDU\n"
	+ "CtK/MkoBg27gs07dkDK8cvfaIcoDFjSZdTDuAHxqm72KD0j3nfeuvRdwcr5vmwUD\n"
	+ "XtNDCA1z7AulVjbdimgIWlnX4HolG7Yc79E+HTXuCMAvXFpx53hnHE10VWHyryz9\n"
	+ "vjxRaU+FOPJohTkGurgZQvLnzNUsufTwSWhF5ToPAgMBAAGjggFwMIIBbDAdBgNV\n"
	+ "HQ4EFgQUhQTxECDurRiFjHzoBTdvANiHxMYwgfEGA1UdIwSB6TCB5oAUhQTxECDu\n"
	+ "rRiFjHzoBTdvANiHxMahgcqkgccwgcQxCzAJBgNVBAYTAkpQMRIwEAYDVQQIEwlU\n"
	+ "b2t1c2hpbWExFzAVBgNVBAcTDlRva3VzaGltYSBDaXR5MSQwIgYDVQQKExtUaGUg\n"
	+ "VW5pdmVyc2l0eSBvZiBUb2t1c2hpbWExDDAKBgNVBAsTA0VEQjElMCMGA1UEAxMc\n"
	+ "cm9vdC1jYS5kYi50b2t1c2hpbWEtdS5hYy5qcDEtMCsGCSqGSIb3DQEJARYeZWRi\n"
	+ "LWFkbWluQGRiLnRva3VzaGltYS11LmFjLmpwggEAMAwGA1UdEwQFMAMBAf8wCwYD\n"
	+ "VR0PBAQDAgEGMDwGA1UdHwQ1MDMwMaAvoC2GK2h0dHBzOi8vY2EuZGIudG9rdXNo\n"
	+ "aW1hLXUuYWMuanAvY2EvY2VydC5jcmwwDQYJKoZIhvcNAQEFBQADggEBAKPcuwTp\n"
	+ "CGOa2EYO4I1PovLMBVfyQ69iMbr+8SJPApJOHYIteFBD1Y0wFyEuRpgEFvUuI80n\n"
	+ "3of6M1fJ7GStolJlmB6wLgcmyGe4fyxEkT2Tuv3YtnB8kp6rd0K3vxzSsZ5Luo5P\n"
	+ "GbvpxUrq/NETWLbMQNq7B0j7EisABQYWwXYzS/Yu3790v4IrOVvlayajkaNIbDfO\n"
	+ "4d1sUpM/IQXWWcWWO9j+ppjVFR3NGfkIg4KczQyERwEKoDIC4B0wVLaMhLXd/b2x\n"
	+ "VAuqd3zChTh7bQRUb2FyvzFT91JoGfJociGt6Il+EvHo+4A29Ky33Cvt/4abSjIT\n"
	+ "3px51gZ27/bUDt8=\n"
	+ "-----END CERTIFICATE-----";
    String EDB_PKI_ROOT_CRT_URI = "http://web.edb.example/PKI/CA/root.crt";
    String EDB_PKI_CRL_URI = "http://ca.edb.example/ca/cert.crl";
    String EDB_PKI_CA_EDBGATE_SERVER = WHOIS_SERVER;
    /**
     * The same port number as EDBGATE_DEFAULT_PORT.
     */
    int EDB_PKI_CA_EDBGATE_PORT = 44443;

    /* 各種Title/EID定義 */
    int[] TITLE_TEACHER_LIST = new int[] {
	72731, 82836, 83223, 10045,
	104093, 10047, 104094, 151512,
	151513, 10048, 104095, 10049,
	104096, 151514, 151515, 151516,
	151517,
    };
    /**
     * Starts with the same 17 IDs, in the same order, as TITLE_TEACHER_LIST, then adds 10 more, 27
     * in total, so an ID added to the teacher list belongs here too.
     */
    int[] TITLE_PERSONNEL_LIST = new int[] {
	72731, 82836, 83223, 10045,
	104093, 10047, 104094, 151512,
	151513, 10048, 104095, 10049,
	104096, 151514, 151515, 151516,
	151517,
	10046, 10052, 10053,
	10051, 25974, 25973, 10050,
	83096, 83097, 147876,
    };

    /**
     * Fixed entity IDs for the three degree levels.
     */
    int EID_DEGREE_Bachelor = 10347;
    int EID_DEGREE_Master = 10348;
    int EID_DEGREE_Doctor = 10349;

    int[] CAPTION_OMIT_LIST = new int[] {
	10992,
    };

    int[] LANGUAGE_JAPANESE_LIST = new int[] {
	60002, 60006, 144757,
    };

    /**
     * A number prefix string, kept with its trailing hyphen.
     */
    String PHONE_EXCHANGE_NO = "088-";

    String EDBGATE_DEFAULT_SERVER = "db1.edb.example";
    int EDBGATE_DEFAULT_PORT = 44443;
    /**
     * Built from WEB_SERVER over plain http, unlike WEB_SERVER_URL, which uses https.
     */
    String EDBGATE_SERVER_CONFIG = "http://" + WEB_SERVER + "/config/edbgate.list";

    /**
     * Fully qualified class names kept as strings, so this interface has no compile-time
     * dependency on these classes. The in-array comments group them into tuple classes, one image
     * class and print classes. Array contents stay writable even though the field is final.
     */
    public static String[] extended_classes = new String[] {
	// For EID extention(not Caption)
	"jp.ac.ixteria.edb.tuple.EdbPerson",
	"jp.ac.ixteria.edb.tuple.EdbPersonification",
	"jp.ac.ixteria.edb.tuple.EdbOrganization",
	"jp.ac.ixteria.edb.tuple.EdbInetdomain",
	"jp.ac.ixteria.edb.tuple.EdbInetnetwork",
	"jp.ac.ixteria.edb.tuple.EdbInethost",
	// For Image
	"jp.ac.ixteria.edb.tuple.EdbPicture",
	// For print
	"jp.ac.ixteria.edb.print.XML",
	"jp.ac.ixteria.edb.print.CATALOGUE",
	"jp.ac.ixteria.edb.print.LaTeX",
	"jp.ac.ixteria.edb.print.ITEMIZE",
	"jp.ac.ixteria.edb.print.CAPTION",
	"jp.ac.ixteria.edb.print.LEDGER",
	"jp.ac.ixteria.edb.print.STANDARD",
	"jp.ac.ixteria.edb.print.CSV",
	"jp.ac.ixteria.edb.print.Article",
	"jp.ac.ixteria.edb.print.AcademicSocietyActivity",
	"jp.ac.ixteria.edb.print.CircleAssist",
	"jp.ac.ixteria.edb.print.Collaboration",
	"jp.ac.ixteria.edb.print.History",
	"jp.ac.ixteria.edb.print.Inet",
	"jp.ac.ixteria.edb.print.Keyword",
	"jp.ac.ixteria.edb.print.Patent",
	"jp.ac.ixteria.edb.print.Person",
	"jp.ac.ixteria.edb.print.PostHistory",
	"jp.ac.ixteria.edb.print.Prize",
	"jp.ac.ixteria.edb.print.ResearchActivity",
	"jp.ac.ixteria.edb.print.SocialActivity",
	"jp.ac.ixteria.edb.print.Teaching",
	"jp.ac.ixteria.edb.print.Thesis",
	"jp.ac.ixteria.edb.print.DATE",
	"jp.ac.ixteria.edb.print.DATE2",
	"jp.ac.ixteria.edb.print.MONETARY",
    };
}
