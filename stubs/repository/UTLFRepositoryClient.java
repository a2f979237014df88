/*
 * Stand-in for the UTLF repository server and its RMI-over-SSL client, which can't be had here:
 * it reads the documents of a folder (-Dedb.repository=stubs/repository) instead. Logistics and
 * the programs call it as they would call the client.
 */
package jp.ac.ixteria.db.utlf.repository;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;

/**
 * UTLF リポジトリの利用者．
 * リポジトリのサーバ(RMI over SSL)はここには無いので，その代わりにシステムプロパティ
 * edb.repository の名のフォルダ(stubs/repository)の文書を読む．識別子 "局所部/システムID" の文書は
 * "フォルダ/システムID/局所部.utlf"，URL "http://ホスト/パス" の文書は "フォルダ/ホスト/パス"．
 * フォルダには利用者の区別が無いので，authenticated と ssl はサーバへのつなぎ方を伝えるだけ．
 * プロパティが無ければ，つながらなかったことを伝え，どの文書も無い(null)．
 */
public class UTLFRepositoryClient {
	public static final String PROPERTY = "edb.repository";

	private final File folder;

	public UTLFRepositoryClient(boolean authenticated, boolean ssl) {
		String dir = System.getProperty(PROPERTY);
		if(dir == null || dir.isEmpty()) {
			System.err.println("UTLFRepositoryClient: cannot connect to the UTLF repository (no -D" + PROPERTY + "=<folder>)");
			folder = null;
		} else {
			folder = new File(dir);
			if(!folder.isDirectory()) System.err.println("UTLFRepositoryClient: cannot connect to the UTLF repository (" + folder + " is not a folder)");
		}
	}

	public boolean isConnected() {
		return folder != null && folder.isDirectory();
	}

	/** id の文書．無ければ null． */
	public UTLF retrieve(UTLFId id) throws UTLFException, IOException {
		if(!isConnected()) return null;
		return read(new File(new File(folder, id.getSystemId()), id.getLocalPart() + ".utlf"));
	}

	/** URL の文書(そのホストとパスのもの)．無ければ null． */
	public UTLF retrieve(URL url) throws UTLFException, IOException {
		if(!isConnected()) return null;
		return read(new File(new File(folder, url.getHost()), url.getPath()));
	}

	private static UTLF read(File file) throws UTLFException, IOException {
		return file.isFile() ? new UTLF(file) : null;
	}
}
