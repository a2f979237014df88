/*
 * Keeps the older class name usable; its constructor only passes the EDB to Scopus.
 */
package jp.ac.ixteria.edb.extdb;

import jp.ac.ixteria.edb.EDB;

/**
 * Scopus の処理クラスの旧名(EdbExtDB_Scopus.Article は Scopus.Article)．
 */
public class EdbExtDB_Scopus extends Scopus {
  public EdbExtDB_Scopus(EDB ec){
    super(ec);
  }
}
