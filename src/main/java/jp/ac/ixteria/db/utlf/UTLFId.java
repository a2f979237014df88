/*
 * Pairs a local part with a system ID, parsed from or printed as "local/system" text. Equality and
 * hashing use both parts, and ordering sorts by system ID first.
 */
package jp.ac.ixteria.db.utlf;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.utlf.content.UReference;

/**
 * UTLF の識別子．局所部とシステムIDの組で，文字列では "局所部/システムID"
 * (前に "utlf:" が付いていてもよい)．局所部には "/" を含んでよく，システムIDは最後の "/" の後．
 * 例: "PID=12345/PA.example"
 */
public class UTLFId implements Comparable<UTLFId> {
	private final String localPart;
	private final String systemId;

	public UTLFId(String localPart, String systemId) {
		this.localPart = localPart;
		this.systemId = systemId;
	}

	/**
	 * Example: "utlf:a/b/PA.x" drops the prefix and splits at the last slash, giving local part
	 * "a/b" and system ID "PA.x". A null text, a text with no slash, an empty local part or an
	 * empty system ID throws UTLFException.
	 */
	public UTLFId(String id) throws UTLFException {
		if(id == null) throw new UTLFException("Illegal UTLF ID: null");
		String s = id.startsWith("utlf:") ? id.substring(5) : id;
		int idx = s.lastIndexOf('/');
		if(idx <= 0 || idx == s.length() - 1) throw new UTLFException("Illegal UTLF ID: " + id);
		localPart = s.substring(0, idx);
		systemId = s.substring(idx + 1);
	}

	public UTLFId(UReference ref) throws UTLFException {
		this(ref.getText());
	}

	public String getLocalPart() {
		return localPart;
	}

	public String getSystemId() {
		return systemId;
	}

	/** 局所部が regex に合えば，その group 番目の部分．合わなければ null． */
	public String getLocalId(String regex, int group) {
		// find matches the pattern anywhere in the local part, and the pattern is compiled on
		// every call. A group number beyond the pattern's groups throws IndexOutOfBoundsException.
		Matcher m = Pattern.compile(regex).matcher(localPart);
		return m.find() ? m.group(group) : null;
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof UTLFId)) return false;
		UTLFId id = (UTLFId)o;
		return localPart.equals(id.localPart) && systemId.equals(id.systemId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(localPart, systemId);
	}

	/** システムID，局所部の順(TreeSet などで使う)． */
	@Override
	public int compareTo(UTLFId id) {
		int st = systemId.compareTo(id.systemId);
		return st != 0 ? st : localPart.compareTo(id.localPart);
	}

	@Override
	public String toString() {
		// The "utlf:" prefix is not written back, yet parsing this text gives an equal ID.
		return localPart + "/" + systemId;
	}
}
