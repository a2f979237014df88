package jp.ac.ixteria.db.mtmp2;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EDB;

/**
 * MTMPの文書の置き場．文書は UTLF リポジトリにあり，EDB を通して識別子で取り出す．
 * Client2，Client3 はその版 2，3 の利用者．
 */
public class MTMPStorage {
	final EDB edb;
	final int version;

	MTMPStorage(EDB ec, int version) {
		this.edb = ec;
		this.version = version;
	}

	/** 識別子 id の文書．無ければ null． */
	UTLF retrieve(String id) throws UTLFException {
		return edb.egRepGet(new UTLFId(id));
	}

	public static class Client2 extends MTMPStorage {
		public Client2(EDB ec) {
			super(ec, 2);
		}
	}

	public static class Client3 extends MTMPStorage {
		public Client3(EDB ec) {
			super(ec, 3);
		}
	}
}
