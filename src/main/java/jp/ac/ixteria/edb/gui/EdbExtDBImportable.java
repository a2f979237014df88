package jp.ac.ixteria.edb.gui;

import jp.ac.ixteria.edb.extdb.CiNii;
import jp.ac.ixteria.edb.extdb.PubMed;

/**
 * 外部データベースから情報を取り込み直せるブラウザ
 */
public interface EdbExtDBImportable {
    /**
     * CiNii の論文 id の情報で，編集中の情報の記述を置き換える
     * @param cinii CiNii(NAID または CRID)
     * @param id 論文の識別子
     */
    void reimportFromCiNii(CiNii cinii, String id);
    /**
     * PubMed の論文 id の情報で，編集中の情報の記述を置き換える
     * @param pubmed PubMed
     * @param id PMID
     */
    void reimportFromPubMed(PubMed pubmed, String id);
}
