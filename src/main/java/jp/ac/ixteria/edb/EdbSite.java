package jp.ac.ixteria.edb;

/**
 * Site-wide settings as interface constants. Fields declared here are implicitly public, static
 * and final, and their values are compile-time constants. A class that uses them gets them
 * inlined, so changing a value here needs dependent classes recompiled too.
 */
interface EdbSite {
	/**
	 * Compile-time flag, so code that tests it can be compiled out when it is false.
	 */
	static final boolean THE_UNIVERSITY_OF_TOKUSHIMA = true;

	static final String NAME_OF_DATABASE = "サンプル学院 教育・研究者情報データベース";
	static final String NAME_OF_DB = "EDB";
	static final String WHOIS_SERVER = "db.db.campus.example";
	static final String WEB_SERVER = "web.db.campus.example";
	/**
	 * The portal uses plain http while WEB_SERVER_URL uses https on the same host.
	 */
	static final String WEB_PORTAL_URL = "http://"+WEB_SERVER;
	static final String WEB_SERVER_URL = "https://"+WEB_SERVER;
	/**
	 * The mail domain follows WEB_SERVER, so moving the web host changes the admin address too.
	 */
	static final String EDB_ADMIN_MAILADDR = "edb-admin@"+WEB_SERVER;
	static final String CMS_SERVER_URL = "http://cms.db.campus.example";
	static final String GUIDE_URL = CMS_SERVER_URL+"/EDB/share/guide";
	static final String EDB_DIST_URL = CMS_SERVER_URL+"/dist/EDB";
	static final String JAVA_DIST_URL = EDB_DIST_URL+"/Java";
	/**
	 * Display form of EDB_ADMIN_MAILADDR, written out so it is not a literal address. Keep it in
	 * step when WEB_SERVER changes.
	 */
	static final String EDB_ADMIN_MAILADDR_SHOW = "edb-admin (at) web (dot) db (dot) campus (dot) example";
	/**
	 * The DTD host is tied to WEB_SERVER rather than given its own name.
	 */
	static final String DTD_SERVER = WEB_SERVER;
	static final String EDB_WG_NAME = "EDB Working Group";
	/**
	 * EID of the person table. The next constant is 10015, kept as a separate value.
	 */
	static final int EDB_TABLE_PERSON_EID = 10014;
	static final int EDB_TABLE_PERSONIFICATION_EID = 10015;
	static final int ORGAN_TOP_EID = 10992;
	/**
	 * Same value as ORGAN_TOP_EID, so the top organisation and the university are one record.
	 * CAPTION_OMIT_LIST below also holds this value.
	 */
	static final int ORGAN_UNIV_EID = 10992;
	/**
	 * The organization attribute (organization.attribute) that marks a research cluster.
	 */
	static final int ORGAN_ATTRIBUTE_RESEARCH_CLUSTER_EID = 333946;

	static final boolean EDB_MANAGE_DNS = true ;
	static final int EDB_DNS_MINIMUM_SUBNETMASK = 16 ;
	static final boolean EDB_MANAGE_PKI = true ;
	static final int EDB_PKI_RSA_BITs = 2048;	// RSA key length
	/**
	 * Written as 365*10, so leap days are not counted and this is a few days short of ten calendar
	 * years.
	 */
	static final int EDB_PKI_CERTIFICATE_DAYs = 3650;	// 365*10
	// Distinguished Name fields
	static final String EDB_PKI_DN_C = "JP";
	static final String EDB_PKI_DN_ST = "Sampleshire";
	static final String EDB_PKI_DN_L = "Sampletown";
	static final String EDB_PKI_DN_O = "Sample Academy";
	/**
	 * The OU in certificate names reuses NAME_OF_DB, so renaming the database changes the subject
	 * of newly issued certificates.
	 */
	static final String EDB_PKI_DN_OU = NAME_OF_DB;
	/**
	 * PEM text of the CA certificate. Lines are joined with "\n", and there is no newline after
	 * the END line. Keep the base64 intact, because any edit makes the certificate unreadable.
	 */
	static final String EDB_PKI_CACERT =
			"-----BEGIN CERTIFICATE-----\n"+
			"MIIFdzCCBF+gAwIBAgIBADANBgkqhkiG9w0BAQUFADCBxDELMAkGA1UEBhMCSlAx\n"+
			"EjAQBgNVBAgTCVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAi\n"+
			"BgNVBAoTG1RoZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURC\n"+
			"MSUwIwYDVQQDExxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZI\n"+
			"hvcNAQkBFh5lZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwHhcNMDUwMjA5\n"+
			"MDk0NjQyWhcNMTUwMjA3MDk0NjQyWjCBxDELMAkGA1UEBhMCSlAxEjAQBgNVBAgT\n"+
			"CVRva3VzaGltYTEXMBUGA1UEBxMOVG9rdXNoaW1hIENpdHkxJDAiBgNVBAoTG1Ro\n"+
			"ZSBVbml2ZXJzaXR5IG9mIFRva3VzaGltYTEMMAoGA1UECxMDRURCMSUwIwYDVQQD\n"+
			"Exxyb290LWNhLmRiLnRva3VzaGltYS11LmFjLmpwMS0wKwYJKoZIhvcNAQkBFh5l\n"+
			"ZGItYWRtaW5AZGIudG9rdXNoaW1hLXUuYWMuanAwggEiMA0GCSqGSIb3DQEBAQUA\n"+
			"A4IBDwAwggEKAoIBAQDT7JxPbUAEJYVh6lnzOAuMSU6L4XjUk7r9hCwfii9HCkxf\n"+
			"pai9GWKoBeN0RedhVVQZ7afDz3BMDDRfYjzwNmuq1Jo+VYWwjqhBVNlVihFnb8CI\n"+
			"OPKMguxd+jd9q2XYFEOpveY/Ioj76DafYsnQUOxW1KGAg9RWeKHLnFVZ6MeeqRDU\n"+
			"CtK/MkoBg27gs07dkDK8cvfaIcoDFjSZdTDuAHxqm72KD0j3nfeuvRdwcr5vmwUD\n"+
			"XtNDCA1z7AulVjbdimgIWlnX4HolG7Yc79E+HTXuCMAvXFpx53hnHE10VWHyryz9\n"+
			"vjxRaU+FOPJohTkGurgZQvLnzNUsufTwSWhF5ToPAgMBAAGjggFwMIIBbDAdBgNV\n"+
			"HQ4EFgQUhQTxECDurRiFjHzoBTdvANiHxMYwgfEGA1UdIwSB6TCB5oAUhQTxECDu\n"+
			"rRiFjHzoBTdvANiHxMahgcqkgccwgcQxCzAJBgNVBAYTAkpQMRIwEAYDVQQIEwlU\n"+
			"b2t1c2hpbWExFzAVBgNVBAcTDlRva3VzaGltYSBDaXR5MSQwIgYDVQQKExtUaGUg\n"+
			"VW5pdmVyc2l0eSBvZiBUb2t1c2hpbWExDDAKBgNVBAsTA0VEQjElMCMGA1UEAxMc\n"+
			"cm9vdC1jYS5kYi50b2t1c2hpbWEtdS5hYy5qcDEtMCsGCSqGSIb3DQEJARYeZWRi\n"+
			"LWFkbWluQGRiLnRva3VzaGltYS11LmFjLmpwggEAMAwGA1UdEwQFMAMBAf8wCwYD\n"+
			"VR0PBAQDAgEGMDwGA1UdHwQ1MDMwMaAvoC2GK2h0dHBzOi8vY2EuZGIudG9rdXNo\n"+
			"aW1hLXUuYWMuanAvY2EvY2VydC5jcmwwDQYJKoZIhvcNAQEFBQADggEBAKPcuwTp\n"+
			"CGOa2EYO4I1PovLMBVfyQ69iMbr+8SJPApJOHYIteFBD1Y0wFyEuRpgEFvUuI80n\n"+
			"3of6M1fJ7GStolJlmB6wLgcmyGe4fyxEkT2Tuv3YtnB8kp6rd0K3vxzSsZ5Luo5P\n"+
			"GbvpxUrq/NETWLbMQNq7B0j7EisABQYWwXYzS/Yu3790v4IrOVvlayajkaNIbDfO\n"+
			"4d1sUpM/IQXWWcWWO9j+ppjVFR3NGfkIg4KczQyERwEKoDIC4B0wVLaMhLXd/b2x\n"+
			"VAuqd3zChTh7bQRUb2FyvzFT91JoGfJociGt6Il+EvHo+4A29Ky33Cvt/4abSjIT\n"+
			"3px51gZ27/bUDt8=\n"+
			"-----END CERTIFICATE-----" ;
	/**
	 * The root certificate is published under WEB_SERVER over http. The CRL below uses a separate
	 * host.
	 */
	static final String EDB_PKI_ROOT_CRT_URI = "http://"+WEB_SERVER+"/PKI/CA/root.crt" ;
	static final String EDB_PKI_CRL_URI = "http://ca.db.campus.example/ca/cert.crl" ;
	/**
	 * The CA gateway runs on the WHOIS host, not on EDBGATE_DEFAULT_SERVER.
	 */
	static final String EDB_PKI_CA_EDBGATE_SERVER = WHOIS_SERVER ;
	/**
	 * The port matches EDBGATE_DEFAULT_PORT. The two are separate constants, so changing one does
	 * not change the other.
	 */
	static final int EDB_PKI_CA_EDBGATE_PORT = 44443 ;
	// EIDs of teacher titles
	static final int TITLE_TEACHER_LIST[] = {
		72731,
		82836,
		83223,
		10045,
		104093,
		10047,
		104094,
		151512,
		151513,
		10048,
		104095,
		10049,
		104096,
		151514,
		151515,
		151516,
		151517,
		164619
	};
	// EIDs of personnel titles (the teacher titles first)
	static final int TITLE_PERSONNEL_LIST[] = {
		72731,
		82836,
		83223,
		10045,
		104093,
		10047,
		104094,
		151512,
		151513,
		10048,
		104095,
		10049,
		104096,
		151514,
		151515,
		151516,
		151517,
		164619,

		10046,
		10052,
		10053,
		10051,
		25974,
		25973,
		10050,
		83096,
		83097,
		147876,
		158435,
		158321,
		158347,
		158599,
	};

	// EIDs of regular (full-time, permanent) teacher titles
	static final int TITLE_REGULAR_TEACHER_LIST[] = {
		72731,
		82836,
		83223,
		10045,
		10047,
		10048,
		10049,
	};
	// EIDs of executive staff titles
	static final int TITLE_EXECUTIVE_STAFF_LIST[] = {
		72731,
		82836,
		83223,
	};

	// eid of "学士",  "修士", "博士"
	static final int EID_DEGREE_Bachelor = 10347;	// 学士
	static final int EID_DEGREE_Master = 10348;	// 修士
	static final int EID_DEGREE_Doctor = 10349;	// 博士

	/**
	 * EIDs in this list are compared by value. It currently holds only the same value as
	 * ORGAN_TOP_EID.
	 */
	static final int CAPTION_OMIT_LIST[] = {
		10992,
	};

	/**
	 * EIDs treated as the Japanese language. Membership is checked by value.
	 */
	static final int LANGUAGE_JAPANESE_LIST[] = {
		60002,
		60006,
		144757,
	};
	/**
	 * The prefix includes the trailing hyphen. Code joining it to a local number should not add
	 * another one.
	 */
	static final String PHONE_EXCHANGE_NO = "088-";

	/**
	 * Host and port used when no other EDB gate server is chosen.
	 */
	static final String EDBGATE_DEFAULT_SERVER = "db1.db.campus.example";
	static final int EDBGATE_DEFAULT_PORT = 44443 ;
	/**
	 * URL of the list of gate servers. It is served over http from WEB_SERVER.
	 */
	static final String EDBGATE_SERVER_CONFIG = "http://"+WEB_SERVER+"/config/edbgate.list";

	/**
	 * Fully qualified class names are held as plain strings, so the compiler does not check them.
	 * A renamed or moved class fails only when the name is looked up at run time.
	 */
	static final String extended_classes[] = {
		"jp.ac.ixteria.edb.tuple.EdbPerson",
		"jp.ac.ixteria.edb.tuple.EdbPersonification",
		"jp.ac.ixteria.edb.tuple.EdbOrganization",
		"jp.ac.ixteria.edb.tuple.EdbInetdomain",
		"jp.ac.ixteria.edb.tuple.EdbInetnetwork",
		"jp.ac.ixteria.edb.tuple.EdbInethost",
		"jp.ac.ixteria.edb.tuple.EdbPicture",
		"jp.ac.ixteria.edb.tuple.EdbArticle",
		"jp.ac.ixteria.edb.tuple.EdbTitle",
		"jp.ac.ixteria.edb.tuple.EdbMagazine",
		"jp.ac.ixteria.edb.tuple.EdbPatent",
		"jp.ac.ixteria.edb.tuple.EdbPrize",
		"jp.ac.ixteria.edb.tuple.EdbLanguage",
		"jp.ac.ixteria.edb.print.XML",
		"jp.ac.ixteria.edb.print.CATALOGUE",
		"jp.ac.ixteria.edb.print.LaTeX",
		"jp.ac.ixteria.edb.print.ITEMIZE",
		"jp.ac.ixteria.edb.print.CAPTION",
		"jp.ac.ixteria.edb.print.LEDGER",
		"jp.ac.ixteria.edb.print.STANDARD",
		"jp.ac.ixteria.edb.print.CSV",
		"jp.ac.ixteria.edb.print.SPREADSHEET",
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
	static final String default_text_conversion_table[] = {
	"#",
	"# $Id: ustrconv.tbl,v 1.6 2007/08/03 03:20:51 editor Exp editor $",
	"#",
	"# name	input	unicode	TeX-iso-2022-jp	",
	"#",
	".	。	．	.	", // \u3002  fullstop
	".	、	，	.	", // \u3001  comma
	"cdot	・	·	$\\cdot	", // \u30FB bullet
	".	：	:	.	", // \u003A colon : colon
	"	；	;	.	", // \u003B semicolon ; semicolon
	".	？	?	.	", // \u003F question mark ? question mark
	".	！	!	.	", // \u0021 exclamation mark ! exclamation mark
	".	｀	`	.	", // \uFF40  fullwidth accent
	".	＾	^	.	", // \uFF3E
	".	＿	_	.	", // \uFF3F
	".	／	/	.	", // \uFF0F
	"sim	〜	∼	$\\sim	", // \u301C  ＊Shift-JIS mapping to fullwidth tilde
	".	～	∼	$\\sim	", // \uFF5E  fullwidth tilde
	"cdots	…	⋯	$\\cdots	", // \u2026  HORIZONTAL ELLIPSIS - "…" 　→　"・・・"
	".	‘	`	.	", // \u2018 grave accent `
	".	’	'	.	", // \u2019 apostrophe '
	".	“	``	.	", // \u201C quotation mark ''
	".	”	''	.	", // \u201D quotation mark ''
	".	（	(	.	", // \uFF08 fullwidth left/right parenthesis
	".	）	)	.	", // \uFF09
	".	［	[	.	", // \uFF3B
	".	］	]	.	", // \uFF3D
	".	｛	{	.	", // \uFF5B
	".	｝	}	.	", // \uFF5D
	".	＋	+	.	", // \uFF0B
	".	−	-	.	", // \u2212 minus sign - minus sign
	".	－	-	.	", // \uFF0D fullwidth hyphen-minus
	"pm	±	±	$\\pm	", // \u00B1 plus-minus sign
	".	µ	µ	$\\mu	", // \u00B5 micro sign
	".	–	–	-	", // \u2013 en dash (can not define "\u2013 en dash - hyphen" )
	"times	×	×	$\\times	", // \u00D7 multiplication sign
	"neq	≠	≠	$\\neq	", // \u2260 NOT EQUAL TO
	".	＜	<	.	", // fullwidth less-than sign
	".	＞	>	.	", // fullwidth greater-than sign
	".	≤	≤	$\\leq	", // \u2264 less-than or equal to
	".	≥	≥	$\\geq	", // \u2265 greater-than or equal to
	"leq	≦	≦	$\\leq	", // \u2266 LESS-THAN OVER EQUAL TO
	"geq	≧	≧	$\\geq	", // \u2267 GREATER-THAN OVER EQUAL TO
	"infty	∞	∞	$\\infty	", // \u221E INFINITY
	"male	♂	♂	♂	", // \u2642  male sign
	"female	♀	♀	♀	", // \u2640  female sign
	"degree	°	°	°	", // \u00B0 DEGREE SIGN
	".	″	''	.	", // \u2033 double prime
	"Centigrade	℃	℃	℃	", // \u2103 DEGREE CELSIUS
	"Yen	￥	¥	\\ooalign{\\hfill{Y}\\hfill\\crcr{=}}	", // \u00A5 YEN SIGN
	".	＄	$	.	", // \u0024 dollar sign fullwidth dollar sign  / look like Arial
	"cent	\u00a2	¢	\\ooalign{\\hfill{c}\\hfill\\crcr{/}}	", // \u00A2 CENT SIGN
	"pounds	\u00a3	£	\\pounds	", // \u00A3 POUND SIGN
	".	％	%	.	", // \uFF05 PERCENT SIGN
	".	＃	#	.	", // \uFF03 NUMBER SIGN
	".	＆	&	.	", // \uFF06 AMPERSAND
	".	＊	*	.	", // \uFF0A ASTERISK
	".	｜	|	.	", // \uFF5C fullwidth vertical line
	".	＠	@	.	", // \uFF20 COMMERCIAL AT
	"Section	§	§	\\S	", // \u00A7 SECTION SIGN
	"Whitestar	☆	☆	$\\star	", // \u2606 WHITE STAR
	"Blackstar	★	★	$\\star	", // \u2605 BLACK STAR
	"diamond	◇	◇	$\\Diamond	", // \u25C7 WHITE DIAMOND
	"#.	",
	"rightarrow	→	→	$\\rightarrow	", // \u2192 RIGHT ARROW
	"leftarrow	←	←	$\\leftarrow	", // \u2190 LEFTWARDS ARROW
	"uparrow	↑	↑	$\\uparrow	", // \u2191 UPWARDS ARROW
	"downarrow	↓	↓	$\\downarrow	", // \u2193 DOWNWARDS ARROW
	"in	∈	∈	$\\in	", // \u2208 is in
	"ni	∋	∋	$\\ni	", // \u220B REVERSED ELEMENT-OF / contains as member
	"subseteq	⊆	⊆	$\\subseteq	", // \u2286 SUBSET OF OR EQUAL TO
	"supseteq	⊇	⊇	$\\supseteq	", // \u2287 SUPERSET OF OR EQUAL TO
	"subset	⊂	⊂	$\\subset	", // \u2282 SUBSET OF
	"supset	⊃	⊃	$\\supset	", // \u2283 SUPERSET OF
	"cup	∪	∪	$\\cup	", // \u222A UNION
	"cap	∩	∩	$\\cap	", // \u2229 INTERSECTION
	"wedge	∧	∧	$\\wedge	", // \u2227 LOGICAL AND
	"vee	∨	∨	$\\vee	", // \u2228 LOGICAL OR
	"neg	¬	¬	$\\neg	", // \u00AC NOT SIGN
	"Rightarrow	⇒	⇒	$\\Rightarrow	", // \u21D2 RIGHTWARDS DOUBLE ARROW
	"Leftrightarrow	⇔	⇔	$\\Leftrightarrow	", // \u21D4 LEFT RIGHT DOUBLE ARROW
	"forall	∀	∀	$\\forall	", // \u2200 FOR ALL
	"exists	∃	∃	$\\exists	", // \u2203 THERE EXISTS
	"angle	∠	∠	$\\angle	", // \u2220 ANGLE
	"perp	⊥	⊥	$\\perp	", // \u22A5 UP TACK
	"frown	⌒	\u0361	$\\frown	", // \u2312 FROWN
	"partial	∂	∂	$\\partial	", // \u2202 PARTIAL DIFFERENTIAL
	"nabla	∇	∇	$\\nabla	", // \u2207 NABLA
	"equiv	≡	≡	$\\equiv	", // \u2261 IDENTICAL TO
	"simeq	≒	≒	$\\simeq	", // \u2252 APPROXIMATELY EQUAL TO OR THE IMAGE OF
	"ll	≪	≪	$\\ll	", // \u226A MUCH LESS-THAN
	"gg	≫	≫	$\\gg	", // \u226B MUCH GREATER-THAN
	"surd	√	√	$\\surd	", // \u221A SQUARE ROOT
	"# ∽",
	"propto	∝	∝	$\\propto	", // \u221D PROPORTIONAL TO
	"#	∵",
	"int	∫	∫	$\\int	", // \u222B INTEGRAL
	"intint	∬	∬	$\\int\\int	",
	"angstrom	\u212b	\u00c5	\\AA	",
	"ppercent	‰	‰	\\%\\%	", // \u2030 PER MILLE SIGN (permyriad →　使用不可と思われる understood as %%
	"sharp	♯	♯	$\\sharp	", // \u266F MUSIC SHARP SIGN
	"flat	♭	♭	$\\flat	", // \u266D MUSIC FLAT SIGN
	"musicnote	♪	♪	♪	", // \u266A EIGHTH NOTE
	"dag	†	†	\\dag	", // \u2020 DAGGER
	"ddag	‡	‡	\\ddag	", // \u2021 DOUBLE DAGGER
	"Part	¶	¶	\\P	", // \u00B6 PARAGRAPH SIGN
	"#",
	".	０	0	.	", // \uFF10 fullwidth digit zero
	".	１	1	.	", // \uFF11 fullwidth digit one
	".	２	2	.	", // \uFF12 fullwidth digit two
	".	３	3	.	", // \uFF13 fullwidth digit three
	".	４	4	.	", // \uFF14 fullwidth digit four
	".	５	5	.	", // \uFF15 fullwidth digit five
	".	６	6	.	", // \uFF16 fullwidth digit six
	".	７	7	.	", // \uFF17 fullwidth digit seven
	".	８	8	.	", // \uFF18 fullwidth digit eight
	".	９	9	.	", // \uFF19 fullwidth digit nine
	".	Ａ	A	.	", // \uFF21 fullwidth latin capital letter a
	".	Ｂ	B	.	", // \uFF22 fullwidth latin capital letter b
	".	Ｃ	C	.	", // \uFF23 fullwidth latin capital letter c
	".	Ｄ	D	.	", // \uFF24 fullwidth latin capital letter d
	".	Ｅ	E	.	", // \uFF25 fullwidth latin capital letter e
	".	Ｆ	F	.	", // \uFF26 fullwidth latin capital letter f
	".	Ｇ	G	.	", // \uFF27 fullwidth latin capital letter g
	".	Ｈ	H	.	", // \uFF28 fullwidth latin capital letter h
	".	Ｉ	I	.	", // \uFF29 fullwidth latin capital letter i
	".	Ｊ	J	.	", // \uFF2A fullwidth latin capital letter j
	".	Ｋ	K	.	", // \uFF2B fullwidth latin capital letter k
	".	Ｌ	L	.	", // \uFF2C fullwidth latin capital letter l
	".	Ｍ	M	.	", // \uFF2D fullwidth latin capital letter m
	".	Ｎ	N	.	", // \uFF2E fullwidth latin capital letter n
	".	Ｏ	O	.	", // \uFF2F fullwidth latin capital letter o
	".	Ｐ	P	.	", // \uFF30 fullwidth latin capital letter p
	".	Ｑ	Q	.	", // \uFF31 fullwidth latin capital letter q
	".	Ｒ	R	.	", // \uFF32 fullwidth latin capital letter r
	".	Ｓ	S	.	", // \uFF33 fullwidth latin capital letter s
	".	Ｔ	T	.	", // \uFF34 fullwidth latin capital letter t
	".	Ｕ	U	.	", // \uFF35 fullwidth latin capital letter u
	".	Ｖ	V	.	", // \uFF36 fullwidth latin capital letter v
	".	Ｗ	W	.	", // \uFF37 fullwidth latin capital letter w
	".	Ｘ	X	.	", // \uFF38 fullwidth latin capital letter x
	".	Ｙ	Y	.	", // \uFF39 fullwidth latin capital letter y
	".	Ｚ	Z	.	", // \uFF3A fullwidth latin capital letter z
	".	ａ	a	.	", // \uFF41 fullwidth latin small letter a
	".	ｂ	b	.	", // \uFF42 fullwidth latin small letter b
	".	ｃ	c	.	", // \uFF43 fullwidth latin small letter c
	".	ｄ	d	.	", // \uFF44 fullwidth latin small letter d
	".	ｅ	e	.	", // \uFF45 fullwidth latin small letter e
	".	ｆ	f	.	", // \uFF46 fullwidth latin small letter f
	".	ｇ	g	.	", // \uFF47 fullwidth latin small letter g
	".	ｈ	h	.	", // \uFF48 fullwidth latin small letter h
	".	ｉ	i	.	", // \uFF49 fullwidth latin small letter i
	".	ｊ	j	.	", // \uFF4A fullwidth latin small letter j
	".	ｋ	k	.	", // \uFF4B fullwidth latin small letter k
	".	ｌ	l	.	", // \uFF4C fullwidth latin small letter l
	".	ｍ	m	.	", // \uFF4D fullwidth latin small letter m
	".	ｎ	n	.	", // \uFF4E fullwidth latin small letter n
	".	ｏ	o	.	", // \uFF4F fullwidth latin small letter o
	".	ｐ	p	.	", // \uFF50 fullwidth latin small letter p
	".	ｑ	q	.	", // \uFF51 fullwidth latin small letter q
	".	ｒ	r	.	", // \uFF52 fullwidth latin small letter r
	".	ｓ	s	.	", // \uFF53 fullwidth latin small letter s
	".	ｔ	t	.	", // \uFF54 fullwidth latin small letter t
	".	ｕ	u	.	", // \uFF55 fullwidth latin small letter u
	".	ｖ	v	.	", // \uFF56 fullwidth latin small letter v
	".	ｗ	w	.	", // \uFF57 fullwidth latin small letter w
	".	ｘ	x	.	", // \uFF58 fullwidth latin small letter x
	".	ｙ	y	.	", // \uFF59 fullwidth latin small letter y
	".	ｚ	z	.	", // \uFF5A fullwidth latin small letter z
	"#",
	"Alpha	Α	Α	$A	", // \u0391 GREEK CAPITAL LETTER ALPHA
	"alpha	α	α	$\\alpha	", // \u03B1
	"#",
	"Beta	Β	Β	$B	", // \u0392
	"beta	β	β	$\\beta	", // \u03B2
	"#",
	"Gamma	Γ	Γ	$\\Gamma	", // \u0393
	"gamma	γ	γ	$\\gamma	", // \u03B3
	"#",
	"Delta	Δ	Δ	$\\Delta	", // \u0394
	"delta	δ	δ	$\\delta	", // \u03B4
	"#",
	"Epsilon	Ε	Ε	$E	", // \u0395
	"varepsilon	ε	ε	$\\varepsilon	", // \u03B5
	"epsilon	ε	ϵ	$\\epsilon	", // \u03F5  note that tex epsilon is not epsilon
	"#",
	"Zeta	Ζ	Ζ	$Z	", // \u0396
	"zeta	ζ	ζ	$\\zeta	", // \u03B6
	"#",
	"Eta	Η	Η	$H	", // \u0397
	"eta	η	η	$\\eta	", // \u03B7
	"#",
	"Theta	Θ	Θ	$\\Theta	", // \u0398
	"theta	θ	θ	$\\theta	", // \u03B8
	"vartheta	θ	ϑ	$\\vartheta	", // \u03D1
	"#",
	"Iota	Ι	Ι	$I	", // \u0399
	"iota	ι	ι	$\\iota	", // \u03B9
	"#",
	"Kappa	Κ	Κ	$K	", // \u039A
	"kappa	κ	κ	$\\kappa	", // \u03BA
	"#",
	"Lambda	Λ	Λ	$\\Lambda	", // \u039B
	"lambda	λ	λ	$\\lambda	", // \u03BB
	"#",
	"Mu	Μ	Μ	$M	", // \u039C
	"mu	μ	μ	$\\mu	", // \u03BC
	"#",
	"Nu	Ν	Ν	$N	", // \u039D
	"nu	ν	ν	$\\nu	", // \u03BD
	"#",
	"Xi	Ξ	Ξ	$\\Xi	", // \u039E
	"xi	ξ	ξ	$\\xi	", // \u03BE
	"#",
	"Omicron	Ο	Ο	$O	", // \u039F
	"omicron	ο	ο	$o	", // \u03BF
	"#",
	"Pi	Π	Π	$\\Pi	", // \u03A0
	"pi	π	π	$\\pi	", // \u03C0
	"varpi	π	ϖ	$\\varpi	", // \u03D6
	"#",
	"Rho	Ρ	Ρ	$P	", // \u03A1
	"rho	ρ	ρ	$\\rho	", // \u03C1
	"varrho	ρ	ϱ	$\\varrho	", // \u03F1  note that tex varrho is not varrho
	"#",
	"Sigma	Σ	Σ	$\\Sigma	", // \u03A3
	"sigma	σ	σ	$\\sigma	", // \u03C3
	"varsigma	σ	ς	$\\varsigma	", // \u03C2
	"#",
	"Tau	Τ	Τ	$T	", // \u03A4
	"tau	τ	τ	$\\tau	", // \u03C4
	"#",
	"Upsilon	Υ	Υ	$\\Upsilon	", // \u03A5
	"upsilon	υ	υ	$\\upsilon	", // \u03C5
	"#",
	"Phi	Φ	Φ	$\\Phi	", // \u03A6
	"phi	ϕ	ϕ	$\\phi	", // \u03D5  note that tex phi is not phi
	"varphi	φ	φ	$\\varphi	", // \u03C6  note that tex varphi is not varphi
	"#",
	"Chi	Χ	Χ	$X	", // \u03A7
	"chi	χ	χ	$\\chi	", // \u03C7
	"#",
	"Psi	Ψ	Ψ	$\\Psi	", // \u03A8
	"psi	ψ	ψ	$\\psi	", // \u03C8
	"#",
	"Omega	Ω	Ω	$\\Omega	", // \u03A9
	"omega	ω	ω	$\\omega	", // \u03C9
	"#",

	"#.	\uacb0	0	.	", // \uACB0
	"#.	\uacb1	1	.	", // \uACB1
	"#.	\uacb2	2	.	", // \uACB2
	"#.	\uacb3	3	.	", // \uACB3
	"#.	\uacb4	4	.	", // \uACB4
	"#.	\uacb5	5	.	", // \uACB5
	"#.	\uacb6	6	.	", // \uACB6
	"#.	\uacb7	7	.	", // \uACB7
	"#.	\uacb8	8	.	", // \uACB8
	"#.	\uacb9	9	.	", // \uACB9


	"#.	\uada1	(1)	.	", // \uADA1
	"#.	\uada2	(2)	.	", // \uADA2
	"#.	\uada3	(3)	.	", // \uADA3
	"#.	\uada4	(4)	.	", // \uADA4
	"#.	\uada5	(5)	.	", // \uADA5
	"#.	\uada6	(6)	.	", // \uADA6
	"#.	\uada7	(7)	.	", // \uADA7
	"#.	\uada8	(8)	.	", // \uADA8
	"#.	\uada9	(9)	.	", // \uADA9
	"#.	\uadaa	(10)	.	", // \uADAA
	"#.	\uadab	(11)	.	", // \uADAB
	"#.	\uadac	(12)	.	", // \uADAC
	"#.	\uadad	(13)	.	", // \uADAD
	"#.	\uadae	(14)	.	", // \uADAE
	"#.	\uadaf	(15)	.	", // \uADAF
	"#.	\uadb0	(16)	.	", // \uADB0
	"#.	\uadb1	(17)	.	", // \uADB1
	"#.	\uadb2	(18)	.	", // \uADB2
	"#.	\uadb3	(19)	.	", // \uADB3
	"#.	\uadb4	(20)	.	", // \uADB4


	"#.	\uadb5	I	.	", // \uADB5
	"#.	\uadb6	II	.	", // \uADB6
	"#.	\uadb7	III	.	", // \uADB7
	"#.	\uadb8	IV	.	", // \uADB8
	"#.	\uadb9	V	.	", // \uADB9
	"#.	\uadba	VI	.	", // \uADBA
	"#.	\uadbb	VII	.	", // \uADBB
	"#.	\uadbc	VIII	.	", // \uADBC
	"#.	\uadbd	IX	.	", // \uADBD
	"#.	\uadbe	X	.	", // \uADBE


	"#.	\uadd0	mm 	.	", // \uADD0
	"#.	\uadd1	cm 	.	", // \uADD1
	"#.	\uadd2	km 	.	", // \uADD2
	"#.	\uadd3	mg 	.	", // \uADD3
	"#.	\uadd4	kg 	.	", // \uADD4
	"#.	\uadd5	cc 	.	", // \uADD5
	"#.	\uadd6	m\\^{2}	.	", // \uADD6


	"#.	\uade2	No.	.	", // \uADE2
	"#.	\uade3	KK 	.	", // \uADE3
	"#.	\uade4	TEL 	.	", // \uADE4
	"#.	\uadea	(株)	.	", // \uADEA
	"#.	\uadeb	(有)	.	", // \uADEB
	"#.	\uadec	(代)	.	", // \uADEC
    "#.	\uaded	明治	.	", // \uADED
    "#.	\uadee	大正	.	", // \uADEE
    "#.	\uadef	昭和	.	", // \uADEF
    "#.	\uadfe	平成 	.	", // \uADFE
	"# (空白)",

	".	\u00a0	 	 	", // \u00A0  non breaking space
	".	\u3000	 	 	", // \u3000  fullwidth space, quad
	"",

	"# Latin Extended-A",
	".	İ	İ	\\.{I}	", // \u0130 (dotted capital I)

	"# (独語)",
	"OE	.	Œ	\\OE	", // \u0152 OE in French ligatures
	"oe	.	œ	\\oe	", // \u0153 oe in French ligatures
	"AE	.	Æ	\\AE	", // \u00C6 A+E diphthong
	"ae	.	æ	\\ae	", // \u00E6 a+e diphthong
	"Auml	.	Ä	\\\"{A}	", // \u00C4
	"auml	.	ä	\\\"{a}	", // \u00E4
	"Ouml	.	Ö	\\\"{O}	", // \u00D6
	"ouml	.	ö	\\\"{o}	", // \u00F6
	"Uuml	.	Ü	\\\"{U}	", // \u00DC
	"uuml	.	ü	\\\"{u}	", // \u00FC
	"szlig	.	ß	\\ss	", // \u00DF Germanic ligature sz

	"# (仏語)",
	"Eaigu	.	É	\\'{E}	", // \u00C9
	"eaigu	.	é	\\'{e}	", // \u00E9


	"Agrave	.	À	\\`{A}	", // \u00C0
	"agrave	.	à	\\`{a}	", // \u00E0
	"Egrave	.	È	\\`{E}	", // \u00C8
	"egrave	.	è	\\`{e}	", // \u00E8
	"Ugrave	.	Ù	\\`{U}	", // \u00D9
	"ugrave	.	ù	\\`{u}	", // \u00F9

	"Acirc	.	Â	\\^{A}	", // \u00C2
	"acirc	.	â	\\^{a}	", // \u00E2
	"Ecirc	.	Ê	\\^{E}	", // \u00CA
	"ecirc	.	ê	\\^{e}	", // \u00EA
	"Icirc	.	Î	\\^{I}	", // \u00CE
	"icirc	.	î	\\^{\\i}	", // \u00EE
	"Ocirc	.	Ô	\\^{O}	", // \u00D4
	"ocirc	.	ô	\\^{o}	", // \u00F4
	"Ucirc	.	Ú	\\^{U}	", // \u00DA
	"ucirc	.	ú	\\^{u}	", // \u00FA

	"Etrema	.	Ë	\\\"{E}	", // \u00CB
	"etrema	.	ë	\\\"{e}	", // \u00EB
	"Itrema	.	Ï	\\\"{I}	", // \u00CF
	"itrema	.	ï	\\\"{\\i}	", // \u00EF
	"Utrema	.	Ü	\\\"{U}	", // \u00DC
	"utrema	.	ü	\\\"{u}	", // \u00FC

	"Cedille	.	Ç	\\c{C}	", // \u00C7
	"cedille	.	ç	\\c{c}	", // \u00E7


	"#",
	".	.	－	-	", // \uFF0D  allow fullwidth hyphen-minus
	".	.	～	$\\sim	", // fullwidth tilde
	"# .	\u3099	\u309b	\u309b	", // U+309B
	"# .	\u309a	\u309c	\u309c	", // U+309C
	"# halfwidth punctuation/katakana/symbol",
	".	｡	．	．	", // U+FF61
	".	｢	「	「	", // U+FF62
	".	｣	」	」	", // U+FF63
	".	､	，	，	", // U+FF64
	".	･	·	$\\cdot	", // U+FF65
	".	ｦ	ヲ	ヲ	", // U+FF66
	".	ｧ	ァ	ァ	", // U+FF67
	".	ｨ	ィ	ィ	", // U+FF68
	".	ｩ	ゥ	ゥ	", // U+FF69
	".	ｪ	ェ	ェ	", // U+FF6A
	".	ｫ	ォ	ォ	", // U+FF6B
	".	ｬ	ャ	ャ	", // U+FF6C
	".	ｭ	ュ	ュ	", // U+FF6D
	".	ｮ	ョ	ョ	", // U+FF6E
	".	ｯ	ッ	ッ	", // U+FF6F
	".	ｰ	ー	ー	", // U+FF70
	".	ｱ	ア	ア	", // U+FF71
	".	ｲ	イ	イ	", // U+FF72
	".	ｳ	ウ	ウ	", // U+FF73
	".	ｴ	エ	エ	", // U+FF74
	".	ｵ	オ	オ	", // U+FF75
	".	ｶ	カ	カ	", // U+FF76
	".	ｷ	キ	キ	", // U+FF77
	".	ｸ	ク	ク	", // U+FF78
	".	ｹ	ケ	ケ	", // U+FF79
	".	ｺ	コ	コ	", // U+FF7A
	".	ｻ	サ	サ	", // U+FF7B
	".	ｼ	シ	シ	", // U+FF7C
	".	ｽ	ス	ス	", // U+FF7D
	".	ｾ	セ	セ	", // U+FF7E
	".	ｿ	ソ	ソ	", // U+FF7F
	".	ﾀ	タ	タ	", // U+FF80
	".	ﾁ	チ	チ	", // U+FF81
	".	ﾂ	ツ	ツ	", // U+FF82
	".	ﾃ	テ	テ	", // U+FF83
	".	ﾄ	ト	ト	", // U+FF84
	".	ﾅ	ナ	ナ	", // U+FF85
	".	ﾆ	ニ	ニ	", // U+FF86
	".	ﾇ	ヌ	ヌ	", // U+FF87
	".	ﾈ	ネ	ネ	", // U+FF88
	".	ﾉ	ノ	ノ	", // U+FF89
	".	ﾊ	ハ	ハ	", // U+FF8A
	".	ﾋ	ヒ	ヒ	", // U+FF8B
	".	ﾌ	フ	フ	", // U+FF8C
	".	ﾍ	ヘ	ヘ	", // U+FF8D
	".	ﾎ	ホ	ホ	", // U+FF8E
	".	ﾏ	マ	マ	", // U+FF8F
	".	ﾐ	ミ	ミ	", // U+FF90
	".	ﾑ	ム	ム	", // U+FF91
	".	ﾒ	メ	メ	", // U+FF92
	".	ﾓ	モ	モ	", // U+FF93
	".	ﾔ	ヤ	ヤ	", // U+FF94
	".	ﾕ	ユ	ユ	", // U+FF95
	".	ﾖ	ヨ	ヨ	", // U+FF96
	".	ﾗ	ラ	ラ	", // U+FF97
	".	ﾘ	リ	リ	", // U+FF98
	".	ﾙ	ル	ル	", // U+FF99
	".	ﾚ	レ	レ	", // U+FF9A
	".	ﾛ	ロ	ロ	", // U+FF9B
	".	ﾜ	ワ	ワ	", // U+FF9C
	".	ﾝ	ン	ン	", // U+FF9D
	"# (濁点) .	ﾞ	゛	゛	", // U+FF9E
	"# (半濁点) .	ﾟ	゜	゜	", // U+FF9F


	"# Additional for TeX",
	".	.	℡	{\\scshape Tel}",

	"# Roman Number",
	".	.	Ⅰ	{I}",
	".	.	Ⅱ	{II}",
	".	.	Ⅲ	{III}",
	".	.	Ⅳ	{IV}",
	".	.	Ⅴ	{V}",
	".	.	Ⅵ	{VI}",
	".	.	Ⅶ	{VII}",
	".	.	Ⅷ	{VIII}",
	".	.	Ⅸ	{IX}",
	".	.	Ⅹ	{X}",
	".	.	Ⅺ	{XI}",
	".	.	Ⅻ	{XII}",
	".	.	Ⅼ	{L}",
	".	.	Ⅽ	{C}",
	".	.	Ⅾ	{D}",
	".	.	Ⅿ	{M}",

	".	.	ⅰ	{i}",
	".	.	ⅱ	{ii}",
	".	.	ⅲ	{iii}",
	".	.	ⅳ	{iv}",
	".	.	ⅴ	{v}",
	".	.	ⅵ	{vi}",
	".	.	ⅶ	{vii}",
	".	.	ⅷ	{viii}",
	".	.	ⅸ	{ix}",
	".	.	ⅹ	{x}",
	".	.	ⅺ	{xi}",
	".	.	ⅻ	{xii}",
	".	.	ⅼ	{l}",
	".	.	ⅽ	{c}",
	".	.	ⅾ	{d}",
	".	.	ⅿ	{m}",

	"#",
	".	.	—	---", // em dash

	".	.	①	\\ooalign{\\hfill{1}\\hfill\\crcr{◯}}",
	".	.	②	\\ooalign{\\hfill{2}\\hfill\\crcr{◯}}",
	".	.	③	\\ooalign{\\hfill{3}\\hfill\\crcr{◯}}",
	".	.	④	\\ooalign{\\hfill{4}\\hfill\\crcr{◯}}",
	".	.	⑤	\\ooalign{\\hfill{5}\\hfill\\crcr{◯}}",
	".	.	⑥	\\ooalign{\\hfill{6}\\hfill\\crcr{◯}}",
	".	.	⑦	\\ooalign{\\hfill{7}\\hfill\\crcr{◯}}",
	".	.	⑧	\\ooalign{\\hfill{8}\\hfill\\crcr{◯}}",
	".	.	⑨	\\ooalign{\\hfill{9}\\hfill\\crcr{◯}}",
	".	.	⑩	\\ooalign{\\hfill{10}\\hfill\\crcr{◯}}",
	".	.	⑪	\\ooalign{\\hfill{11}\\hfill\\crcr{◯}}",
	".	.	⑫	\\ooalign{\\hfill{12}\\hfill\\crcr{◯}}",
	".	.	⑬	\\ooalign{\\hfill{13}\\hfill\\crcr{◯}}",
	".	.	⑭	\\ooalign{\\hfill{14}\\hfill\\crcr{◯}}",
	".	.	⑮	\\ooalign{\\hfill{15}\\hfill\\crcr{◯}}",
	".	.	⑯	\\ooalign{\\hfill{16}\\hfill\\crcr{◯}}",
	".	.	⑰	\\ooalign{\\hfill{17}\\hfill\\crcr{◯}}",
	".	.	⑱	\\ooalign{\\hfill{18}\\hfill\\crcr{◯}}",
	".	.	⑲	\\ooalign{\\hfill{19}\\hfill\\crcr{◯}}",
	".	.	⑳	\\ooalign{\\hfill{20}\\hfill\\crcr{◯}}",
	".	.	㎜	mm", // Tricky: this character's NFKC mapping is "mm" (0x006D 0x006D)

	""
	};
}
