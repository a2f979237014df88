/*
 * Declares the Ixdevel user id handler and ProfilePublic, which reads the "JSON" text of a profile
 * document into an RMJson.RM_Profile. Read problems leave the profile unavailable instead of being
 * thrown, so callers check isAvailable before using getContent.
 */
package jp.ac.ixteria.db.logistics.ixdevel;

import java.io.PrintWriter;
import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonException;
import javax.json.JsonReader;

import jp.ac.ixteria.db.common.JSONUtility.JSONContext;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Ixdevel;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;

/**
 * Ixdevel の利用者ID．
 */
public class RID {
	public static final Ixdevel.RIDHandler idHandler = new Ixdevel.RIDHandler();

	/**
	 * 利用者の公開プロファイル．その文書(ProfilePublic.idHandler)は，Ixdevel が返したプロファイルの
	 * JSON を「JSON」に持つ．
	 */
	public static class ProfilePublic {
		public static final Logistics.DefaultUTLFHandler idHandler
			= new Logistics.DefaultUTLFHandler("ixdevel.jp", "profile/RID=%s", "^profile/RID=([A-Za-z0-9_.-]+)$", null);

		/**
		 * Null when the document, its dictionary or its JSON text is missing, or when the text
		 * could not be read.
		 */
		private final RMJson.RM_Profile content;

		/** id は文書を引いた識別子(使わない)． */
		public ProfilePublic(UTLF utlf, UTLFId id) {
			UDict dict = utlf != null ? utlf.getContentDict() : null;
			// A null utlf, a missing dictionary or a missing "JSON" entry all leave json null, so
			// nothing is parsed.
			String json = dict != null ? dict.getText("JSON", null) : null;
			RMJson.RM_Profile profile = null;
			if(TextUtility.textIsValid(json)) {
				try(JsonReader rd = Json.createReader(new StringReader(json))) {
					profile = new RMJson.RM_Profile();
					// An empty JSONPath makes putValue read into the profile object itself.
					// Problems with single fields go through the context to stderr and do not stop
					// the read, while malformed JSON throws JsonException from readObject.
					profile.putValue(rd.readObject(), new JSONContext(new PrintWriter(System.err), "profile"), new JSONPath());
				} catch(JsonException | IllegalStateException ex) {
					System.err.println("RID.ProfilePublic: " + ex);
					// Drops a partly filled profile, so isAvailable reports false.
					profile = null;
				}
			}
			content = profile;
		}

		public boolean isAvailable() {
			return content != null;
		}

		public RMJson.RM_Profile getContent() {
			return content;
		}
	}
}
