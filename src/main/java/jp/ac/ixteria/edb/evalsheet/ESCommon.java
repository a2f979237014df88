/*
 * Types shared by the evaluation sheet and the batch processor: a global processing mode, the age
 * and error enums, and two synchronized sets of EIDs collected while sheets are scored. Totals
 * form three levels (section, category, person), each holding a list of items. At each level, add
 * adds the lower level's value and count and keeps the worse error.
 */
package jp.ac.ixteria.edb.evalsheet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import jp.ac.ixteria.edb.EdbEID;

/**
 * 業績評価シートの一括処理(EvalSheetProcessor)と業績評価シートが共有するもの．
 */
public class ESCommon {

	/**
	 * 処理の種類．Standard は教員業績報告，EKPI は教員E-KPI，IAMS は研究所の指標．
	 */
	public enum ProcessingMode { Standard, EKPI, IAMS }

	/**
	 * Static and mutable, so one setting applies to every sheet; EvalSheet.printHTML reads it to
	 * leave out the effort graphs in IAMS mode.
	 */
	public static ProcessingMode processingMode = ProcessingMode.Standard;

	/**
	 * 年齢区分(シートの "AGE")．
	 */
	public enum ESAge { YOUTH, SENIOR }

	/**
	 * 集計の不備．Warning は入力が不十分でポイント化されていないアイテムが有るもの，
	 * Alert はアイテムが有るのに一つもポイント化されていないもの．
	 */
	public enum ESErr { None, Warning, Alert }

	/**
	 * 「SNIPの有る国際言語論文」としたのにSNIPが見つからなかった業績のEID．
	 */
	public static final Set<EdbEID> SNIP_yes_but = Collections.synchronizedSet(new TreeSet<EdbEID>());
	/**
	 * 「SNIPの無い国際言語論文」とした(SNIPが見つからなかった)業績のEID．
	 */
	public static final Set<EdbEID> SNIP_no_but = Collections.synchronizedSet(new TreeSet<EdbEID>());

	/**
	 * 一つの業績(アイテム)．結果 = A × B × C．
	 */
	public static class AWork {
		public String v_text = "";
		public double v_a;
		public double v_b;
		public double v_c;
		/**
		 * Stored as given; the class comment defines it as A × B × C, for example 2 × 1.5 × 0.5 =
		 * 1.5.
		 */
		public double v_result;
		public String v_a_detail;
		public String v_b_detail;
		public String v_c_detail;
	}

	/**
	 * セクションの集計．
	 */
	public static class ESS_Summary {
		/**
		 * Package-private, so outside this package the totals can only be read through the
		 * getters.
		 */
		double value = 0.0;
		int count = 0;
		ESErr err = ESErr.None;
		public List<AWork> l_works = new ArrayList<>();

		public double getValue() { return value; }
		public int getCount() { return count; }
		public ESErr getErr() { return err; }
	}

	/**
	 * カテゴリの集計．値と件数はセクションの和．
	 */
	public static class ESC_Summary extends ESS_Summary {
		List<ESS_Summary> sections = new ArrayList<>();

		public ESS_Summary getSection(int idx) { return sections.get(idx); }

		void add(ESS_Summary s) {
			sections.add(s);
			value += s.value;
			count += s.count;
			// The worse error wins by enum order None < Warning < Alert; sections with None, Alert
			// and Warning leave the category at Alert.
			if(s.err.compareTo(err) > 0) err = s.err;
		}
	}

	/**
	 * 一人(IAMSでは一組織)の集計．値と件数は集計対象(isSummable)のカテゴリの和．
	 */
	public static class Summary extends ESS_Summary {
		public EdbEID eid = EdbEID.NULL;
		public String name = "";
		public String title = "";
		public String affiliation = "";
		public ESAge age = ESAge.SENIOR;
		public EdbEID sdg = EdbEID.NULL;
		List<ESC_Summary> categories = new ArrayList<>();

		public ESC_Summary getCategory(int idx) { return categories.get(idx); }

		void add(ESC_Summary c, boolean summable) {
			categories.add(c);
			// A category that cannot be summed is still stored for getCategory, but it adds
			// nothing to value, count or err.
			if(!summable) return;
			value += c.value;
			count += c.count;
			if(c.err.compareTo(err) > 0) err = c.err;
		}
	}
}
