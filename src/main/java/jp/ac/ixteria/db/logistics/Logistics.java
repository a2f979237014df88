/*
 * Builds typed external identifiers on top of UTLFId. An IdHandler normalises raw text, formats it
 * into a local part, validates it with a regex and makes URLs; Id ties one handler to one
 * identifier. DefaultUTLFHandler also fetches the identifier's document through a resolver. If no
 * resolver is passed, it falls back to the shared one from setUTLFResolver, which must be set
 * before such calls. EqIdRetriever walks these documents breadth-first to collect equivalent
 * identifiers. Helpers open repository clients and export the JVM's default trusted root
 * certificates as PEM.
 */
package jp.ac.ixteria.db.logistics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;

/**
 * 外部の識別子(Logistics)の枠組み．
 * 識別子は UTLFId で，局所部が "名前=値"(例: "RID=12345678")．その扱い(IdHandler)が
 * 局所部の書式と形，公開ページの URL を知っている．
 * 識別子の指す文書は UTLF リポジトリにあり，文書の最上段の鍵 K の値のうち局所部が "K=" で
 * 始まる識別子は，その文書と同じものを指す識別子(同値な識別子)である．
 */
public class Logistics {

	//-------------------------------------------------------------------------
	//	識別子
	//-------------------------------------------------------------------------
	/**
	 * 扱い H の識別子．
	 */
	public static class Id<H extends IdHandler> extends UTLFId {
		/**
		 * Kept so that validation, URLs and resolution use the same rules that built the local
		 * part.
		 */
		private final H handler;

		public Id(H handler, String localPart) {
			// The system id is taken from the handler, so an Id always belongs to its handler's
			// system.
			super(localPart, handler.getSystemId());
			this.handler = handler;
		}

		/** 局所部の group 番目の部分．形に合わなければ null． */
		public String getLocalId(int group) {
			return handler.getLocalId(this, group);
		}

		/** 公開ページ．無ければ null． */
		public URL createURL() {
			return handler.createURL(this);
		}

		/**
		 * 指す文書を resolver(null なら setUTLFResolver のもの)で取り出し，扱いがその文書から作る
		 * もの(PersonnelBook など)を返す．文書が無いか取り出せなければ null．
		 */
		public Object resolveAndCreateUTLFHandler(UTLFResolver resolver) {
			// Only DefaultUTLFHandler identifiers have repository documents; all others resolve to
			// null.
			if(!(handler instanceof DefaultUTLFHandler)) return null;
			DefaultUTLFHandler hdr = (DefaultUTLFHandler)handler;
			UTLF u = hdr.resolve(this, resolver);
			return u != null ? hdr.createUTLFHandler(u, this) : null;
		}
	}

	/**
	 * 識別子の扱い．局所部は format(String.format の書式，%s が識別子の文字列)で作り，
	 * regex の形(group 1 が識別子の文字列)に合うものが正しい．
	 */
	public static class IdHandler {
		private final String systemId;
		private final String format;
		/**
		 * Matched against the whole local part: '^RID=([0-9]{8})$' accepts 'RID=12345678' and
		 * captures '12345678' as group 1.
		 */
		private final Pattern pattern;
		private final String urlFormat;

		/** urlFormat は公開ページの URL の書式(%s が group 1)，無ければ null． */
		public IdHandler(String systemId, String format, String regex, String urlFormat) {
			this.systemId = systemId;
			this.format = format;
			this.pattern = Pattern.compile(regex);
			this.urlFormat = urlFormat;
		}

		public String getSystemId() {
			return systemId;
		}

		/** 書かれた識別子の文字列を整える(既定は空白を除く)． */
		public String modifyIDText(String text) {
			// Null passes through so that createId can reject missing input.
			return text != null ? TextUtility.textToOneWord(text) : null;
		}

		public String[] modifyIDText(String[] texts) {
			String[] a = new String[texts.length];
			for(int i = 0; i < a.length; i++) a[i] = modifyIDText(texts[i]);
			return a;
		}

		/** 整えた文字列が識別子の形に合う． */
		public boolean checkIDText(String text) {
			if(!TextUtility.textIsUsable(text)) return false;
			// The formatted local part is tested, not the raw text. Example: with format 'DOI=%s',
			// the text '10.1000/xyz' becomes 'DOI=10.1000/xyz', which the DOI pattern accepts.
			return pattern.matcher(localPart(new String[]{ text })).matches();
		}

		/** 識別子の文字列(書式の %s ごとに一つ)から識別子を作る(形に合うとは限らない)．文字列が null なら null． */
		public Id<IdHandler> createId(String[] texts) {
			// Returns null rather than letting String.format write the word 'null' into the local
			// part.
			for(String s : texts) if(s == null) return null;
			return new Id<>(this, localPart(texts));
		}

		public Id<IdHandler> createId(String text) {
			return createId(new String[]{ text });
		}

		/** 識別子の文字列から局所部を作る． */
		protected String localPart(String[] texts) {
			// Each text is normalised before it fills one %s; extra texts are ignored, and too few
			// make String.format throw.
			return String.format(format, (Object[])modifyIDText(texts));
		}

		/** このシステムの，形の正しい識別子． */
		public boolean isHandlerOf(UTLFId id) {
			// Both the system id and the full local-part pattern must match, so the same local
			// part under another system is rejected.
			return id != null && systemId.equals(id.getSystemId()) && pattern.matcher(id.getLocalPart()).matches();
		}

		/** id の局所部の group 番目の部分．このシステムの正しい識別子でなければ null． */
		public String getLocalId(UTLFId id, int group) {
			// Group 0 gives the whole local part, and a group number past the pattern's groups
			// throws IndexOutOfBoundsException.
			if(!isHandlerOf(id)) return null;
			Matcher m = pattern.matcher(id.getLocalPart());
			return m.matches() ? m.group(group) : null;
		}

		public URL createURL(UTLFId id) {
			// Group 1 fills the %s of urlFormat; ids of other systems or handlers without
			// urlFormat give null.
			String lid = getLocalId(id, 1);
			if(urlFormat == null || lid == null) return null;
			try {
				return new URL(String.format(urlFormat, lid));
			} catch(MalformedURLException ex) {
				System.err.println(ex);
				return null;
			}
		}
	}

	/**
	 * 文書が UTLF リポジトリにある識別子の扱い．
	 */
	public static class DefaultUTLFHandler extends IdHandler {
		public DefaultUTLFHandler(String systemId, String format, String regex, String urlFormat) {
			super(systemId, format, regex, urlFormat);
		}

		/** id の文書．resolver が null なら setUTLFResolver のもの．無いか取り出せなければ null． */
		public UTLF resolve(UTLFId id, UTLFResolver resolver) {
			// An explicit resolver wins over the shared one.
			if(resolver == null) resolver = utlfResolver;
			if(resolver == null || id == null) return null;
			try {
				// A missing document and a failed lookup both come back as null; failures are also
				// printed.
				return resolver.resolve(id);
			} catch(UTLFException | IOException ex) {
				System.err.println(ex);
				return null;
			}
		}

		/** 取り出した文書から作るもの．既定は文書そのもの． */
		protected Object createUTLFHandler(UTLF utlf, UTLFId id) {
			// Subclasses override this to build richer objects; resolveAndCreateUTLFHandler
			// returns whatever it gives.
			return utlf;
		}
	}

	/** 正しい識別子(null でなく，その扱いの形に合う)． */
	public static boolean isValid(Id<? extends IdHandler> id) {
		// False for null, or for an Id from createId whose text does not fit the handler's
		// pattern.
		return id != null && id.handler.isHandlerOf(id);
	}

	//-------------------------------------------------------------------------
	//	同値な識別子
	//-------------------------------------------------------------------------
	/**
	 * 同値な識別子を，文書を resolver で取り出して集める．transitive なら同値な識別子の文書も
	 * 辿る．取り出せない識別子はそこで止まる．
	 */
	public static class EqIdRetriever {
		/**
		 * Unlike DefaultUTLFHandler.resolve there is no fallback to the shared resolver; when it
		 * is null, only the starting id is returned.
		 */
		private final UTLFResolver resolver;
		private final boolean transitive;

		public EqIdRetriever(UTLFResolver resolver, boolean transitive) {
			this.resolver = resolver;
			this.transitive = transitive;
		}

		/** id と同値な識別子すべて(id 自身を含む)． */
		public Set<UTLFId> retrieveEqIds(UTLFId id) {
			// The LinkedHashSet keeps discovery order with id first and also serves as the visited
			// set.
			Set<UTLFId> s_ids = new LinkedHashSet<>();
			if(id == null) return s_ids;
			Deque<UTLFId> queue = new ArrayDeque<>();
			s_ids.add(id);
			queue.add(id);
			while(!queue.isEmpty()) {
				UTLFId id1 = queue.poll();
				for(UTLFId id2 : listEqIds(id1)) {
					// Only newly added ids are queued, so cycles between documents end. Example:
					// if A lists B and B lists C, transitive gives {A, B, C} and otherwise {A, B}.
					if(s_ids.add(id2) && transitive) queue.add(id2);
				}
			}
			return s_ids;
		}

		/** id と同値な識別子のうち handler の扱うもの． */
		public Set<Id<DefaultUTLFHandler>> retrieveEqIds(UTLFId id, DefaultUTLFHandler handler) {
			Set<Id<DefaultUTLFHandler>> s_ids = new LinkedHashSet<>();
			for(UTLFId id1 : retrieveEqIds(id))
				if(handler.isHandlerOf(id1)) s_ids.add(new Id<>(handler, id1.getLocalPart()));
			return s_ids;
		}

		/** id と同値な識別子のうち handlers のどれかの扱うもの． */
		public Set<Id<IdHandler>> retrieveEqIds(UTLFId id, IdHandler... handlers) {
			Set<Id<IdHandler>> s_ids = new LinkedHashSet<>();
			for(UTLFId id1 : retrieveEqIds(id))
				for(IdHandler hdr : handlers)
					if(hdr.isHandlerOf(id1)) {
						s_ids.add(new Id<>(hdr, id1.getLocalPart()));
						break;
					}
			return s_ids;
		}

		/** id の文書に書かれた同値な識別子． */
		private List<UTLFId> listEqIds(UTLFId id) {
			List<UTLFId> l_ids = new ArrayList<>();
			UTLF u;
			try {
				// A resolver error is printed and yields no ids, so the walk stops at this id.
				u = resolver != null ? resolver.resolve(id) : null;
			} catch(UTLFException | IOException ex) {
				System.err.println("EqIdRetriever: " + id + ": " + ex);
				return l_ids;
			}
			UDict dict = u != null ? u.getContentDict() : null;
			if(dict == null) return l_ids;
			for(String key : dict.getKeySet()) {
				for(UObject o : dict.getNodeObjectList(UObject.class, key)) {
					String s = o.getText();
					// A value counts only if it starts with its own key and '='; for example,
					// under key 'DOI' the text 'DOI=10.1000/xyz' is taken.
					if(s == null || !s.startsWith(key + "=")) continue;
					try {
						// Text that UTLFId cannot parse is printed and skipped; the remaining
						// values are still read.
						l_ids.add(new UTLFId(s));
					} catch(UTLFException ex) {
						System.err.println("EqIdRetriever: " + id + ": " + ex);
					}
				}
			}
			return l_ids;
		}
	}

	//-------------------------------------------------------------------------
	//	UTLF リポジトリ
	//-------------------------------------------------------------------------
	private static UTLFResolver utlfResolver = null;

	/** 識別子の文書を取り出すもの(扱いが resolver を渡されなかったとき使う)． */
	public static void setUTLFResolver(UTLFResolver resolver) {
		// A plain static field shared by every handler; set it before resolving without an
		// explicit resolver.
		utlfResolver = resolver;
	}

	static UTLFResolver getUTLFResolver() {
		return utlfResolver;
	}

	/** 誰でも読める文書だけのリポジトリにつなぐ． */
	public static UTLFRepositoryClient createRepositoryClient() {
		return createRepositoryClient(false, false);
	}

	/**
	 * リポジトリにつなぐ．authenticated なら利用者の証明書で(学内限りの文書も読める)，ssl なら
	 * SSL で．リポジトリはシステムプロパティ edb.repository の名のフォルダ(UTLFRepositoryClient)．
	 */
	public static UTLFRepositoryClient createRepositoryClient(boolean authenticated, boolean ssl) {
		return new UTLFRepositoryClient(authenticated, ssl);
	}

	//-------------------------------------------------------------------------
	//	ルート証明書
	//-------------------------------------------------------------------------
	/** 外部の HTTPS のサービスのルート証明書(PEM)．Java の信頼するルート証明書． */
	public static List<String> getRootCertificates() {
		List<String> l_pems = new ArrayList<>();
		try {
			// Initialising with a null KeyStore makes the factory use the JVM's default trust
			// store.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			// 64-character lines separated by '\n' give standard PEM bodies.
			Base64.Encoder enc = Base64.getMimeEncoder(64, new byte[]{ '\n' });
			for(TrustManager tm : tmf.getTrustManagers()) {
				if(!(tm instanceof X509TrustManager)) continue;
				for(X509Certificate cert : ((X509TrustManager)tm).getAcceptedIssuers())
					l_pems.add("-----BEGIN CERTIFICATE-----\n" + enc.encodeToString(cert.getEncoded()) + "\n-----END CERTIFICATE-----\n");
			}
		} catch(GeneralSecurityException ex) {
			// On failure the certificates gathered so far are returned, which may be none.
			System.err.println("Logistics.getRootCertificates: " + ex);
		}
		return l_pems;
	}
}
