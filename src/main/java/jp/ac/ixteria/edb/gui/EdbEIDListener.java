package jp.ac.ixteria.edb.gui;

/**
 * EdbEIDListener : Interface to work with EID
 */
public interface EdbEIDListener {

    /**
     * Accept or reject EID
     * @param eid EID
     * @return True if acceptable
     */
    public boolean acceptableEID(int eid);

    /**
     * Set EID
     * @param eid EID
     * @return True if the EID is accepted
     */
    public boolean eidListenerSetEID(int eid);

    /**
     * Retrieve EID
     * @return EID
     */
    public int eidListenerGetEID();

}
