package jp.ac.ixteria.edb;

/**
 * ファントム読み込み通知のリスナ
 */
public interface EdbPhantomListener
{
    /** ロードが完了を通知します．
     * @param p ロードが完了したノード
     */
    public void phantomLoaded(EdbPhantom p);
}
