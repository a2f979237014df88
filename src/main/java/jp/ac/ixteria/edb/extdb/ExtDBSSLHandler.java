/*
 * Adds nothing to ExtSSLHandler: the constructor passes the root certificate list and key managers
 * on unchanged and lets security and I/O exceptions reach the caller.
 */
package jp.ac.ixteria.edb.extdb;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import javax.net.ssl.KeyManager;

import jp.ac.ixteria.db.common.ExtSSLHandler;

/**
 * 外部データベースの HTTPS の接続口．与えたルート証明書だけを信頼する(ExtSSLHandler そのもの)．
 */
public class ExtDBSSLHandler extends ExtSSLHandler {
  public ExtDBSSLHandler(List<String> rootCertificates, KeyManager[] keyManagers) throws GeneralSecurityException, IOException {
    super(rootCertificates, keyManagers);
  }
}
