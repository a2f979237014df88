/*
 * Reads a SciVal publications CSV export, stores each publication in a name/value table keyed by
 * Scopus article id, and can read those rows back into a typed summary. forEachRecord parses the
 * records, warns about unknown headers, and hands each record to a callback. propagateToExtRDB
 * fits that per-record role: it replaces an article's rows with one row per column, leaving out
 * Reference and Abstract. Static helpers define, create, delete from, flush and sweep that table,
 * and extrdbRetrievePublicationInfo turns the stored rows into a PublicationInfo. The header-name
 * constants tie the CSV side, the stored name column and PublicationInfo.set together.
 */
package com.valronor.scival;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.utlf.content.UDate;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class SciValPublications extends SciValCSV {
	/**
	 * Header texts exactly as the export spells them, and also what ends up in the stored name
	 * column, so changing one changes which stored rows match. The public ones are exactly the
	 * names PublicationInfo.set switches on, and they must stay compile-time constants for those
	 * switch cases to compile.
	 */
	static final String cn_Title = "Title";
	static final String cn_Authors = "Authors";
	static final String cn_Number_of_Authors = "Number of Authors";
	static final String cn_Scopus_Author_Ids = "Scopus Author Ids";
	public static final String cn_Year = "Year";
	public static final String cn_Full_date = "Full date";
	static final String cn_Scopus_Source_title = "Scopus Source title";
	static final String cn_Volume = "Volume";
	static final String cn_Issue = "Issue";
	static final String cn_Pages = "Pages";
	static final String cn_Article_number = "Article number";
	static final String cn_ISSN = "ISSN";
	static final String cn_Source_ID = "Source ID";
	static final String cn_Source_type = "Source type";
	static final String cn_Publisher = "Publisher";
	static final String cn_Language = "Language";
	public static final String cn_SNIP = "SNIP (publication year)";
	static final String cn_SNIP_percentile = "SNIP percentile (publication year) *";
	public static final String cn_CiteScore = "CiteScore (publication year)";
	public static final String cn_CiteScore_percentile = "CiteScore percentile (publication year) *";
	static final String cn_SJR = "SJR (publication year)";
	static final String cn_SJR_percentile = "SJR percentile (publication year) *";
	static final String cn_Field_Weighted_View_Impact = "Field-Weighted View Impact";
	static final String cn_Views = "Views";
	public static final String cn_Citations = "Citations";
	public static final String cn_FWCI = "Field-Weighted Citation Impact";
	static final String cn_Field_Citation_Average = "Field-Citation Average";
	static final String cn_Outputs_in_TCP = "Outputs in Top Citation Percentiles, per percentile";
	public static final String cn_FWO_TCP = "Field-Weighted Outputs in Top Citation Percentiles, per percentile";
	static final String cn_Main_patent_families = "Main patent families";
	static final String cn_Policy_citations = "Policy citations";
	static final String cn_Reference = "Reference";
	static final String cn_Abstract = "Abstract";
	static final String cn_DOI = "DOI";
	static final String cn_Publication_type = "Publication type";
	static final String cn_Open_Access = "Open Access";
	public static final String cn_EID = "EID";
	static final String cn_PMID = "PubMed ID";
	static final String cn_Institutions = "Institutions";
	static final String cn_Institution_IDs = "Institution IDs";
	static final String cn_Number_of_Institutions = "Number of Institutions";
	static final String cn_Sector = "Sector";
	static final String cn_Scopus_Affiliation_IDs = "Scopus Affiliation IDs";
	static final String cn_Scopus_Affiliation_names = "Scopus Affiliation names";
	static final String cn_Scopus_Author_ID_First_Author = "Scopus Author ID First Author";
	static final String cn_Scopus_Author_ID_Last_Author = "Scopus Author ID Last Author";
	static final String cn_Author_ID_Corresponding_Author = "Scopus Author ID Corresponding Author";
	static final String cn_Scopus_Author_ID_Single_Author = "Scopus Author ID Single Author";
	static final String cn_Country_Region = "Country/Region";
	static final String cn_Number_of_Countries_Regions = "Number of Countries/Regions";
	static final String cn_ASJC_code = "All Science Journal Classification (ASJC) code";
	static final String cn_ASJC_field_name = "All Science Journal Classification (ASJC) field name";
	static final String cn_QS_Subject_area_code = "Quacquarelli Symonds (QS) Subject area code";
	static final String cn_QS_Subject_area_field_name = "Quacquarelli Symonds (QS) Subject area field name";
	static final String cn_QS_Subject_code = "Quacquarelli Symonds (QS) Subject code";
	static final String cn_QS_Subject_field_name = "Quacquarelli Symonds (QS) Subject field name";
	static final String cn_THE_code = "Times Higher Education (THE) code";
	static final String cn_THE_field_name = "Times Higher Education (THE) field name";
	static final String cn_ANZSRC_FoR_2020_parent_code = "ANZSRC FoR (2020) parent code";
	static final String cn_ANZSRC_FoR_2020_parent_name = "ANZSRC FoR (2020) parent name";
	static final String cn_ANZSRC_FoR_2020_code = "ANZSRC FoR (2020) code";
	static final String cn_ANZSRC_FoR_2020_name = "ANZSRC FoR (2020) name";
	static final String cn_SDGs_2025 = "Sustainable Development Goals (2025)";
	public static final String cn_Topic_Cluster_name = "Topic Cluster name";
	public static final String cn_Topic_Cluster_number = "Topic Cluster number";
	public static final String cn_Topic_Cluster_Prominence_Percentile = "Topic Cluster Prominence Percentile";
	public static final String cn_Topic_name = "Topic name";
	public static final String cn_Topic_number = "Topic number";
	public static final String cn_Topic_Prominence_Percentile = "Topic Prominence Percentile";
	public static final String cn_Topic_strength = "Publication link to Topic strength";

	/**
	 * Known headers, used only by forEachRecord to print a warning for any header outside this
	 * set; unknown columns are still parsed and still stored by extrdbUpdate.
	 */
	static Set<String> s_all_columns = new HashSet<String>(Arrays.asList(
		cn_Title,
		cn_Authors,
		cn_Number_of_Authors,
		cn_Scopus_Author_Ids,
		cn_Year,
		cn_Full_date,
		cn_Scopus_Source_title,
		cn_Volume,
		cn_Issue,
		cn_Pages,
		cn_Article_number,
		cn_ISSN,
		cn_Source_ID,
		cn_Source_type,
		cn_Publisher,
		cn_Language,
		cn_SNIP,
		cn_SNIP_percentile,
		cn_CiteScore,
		cn_CiteScore_percentile,
		cn_SJR,
		cn_SJR_percentile,
		cn_Field_Weighted_View_Impact,
		cn_Views,
		cn_Citations,
		cn_FWCI,
		cn_Field_Citation_Average,
		cn_Outputs_in_TCP,
		cn_FWO_TCP,
		cn_Main_patent_families,
		cn_Policy_citations,
		cn_Reference,
		cn_Abstract,
		cn_DOI,
		cn_Publication_type,
		cn_Open_Access,
		cn_EID,
		cn_PMID,
		cn_Institutions,
		cn_Institution_IDs,
		cn_Number_of_Institutions,
		cn_Sector,
		cn_Scopus_Affiliation_IDs,
		cn_Scopus_Affiliation_names,
		cn_Scopus_Author_ID_First_Author,
		cn_Scopus_Author_ID_Last_Author,
		cn_Author_ID_Corresponding_Author,
		cn_Scopus_Author_ID_Single_Author,
		cn_Country_Region,
		cn_Number_of_Countries_Regions,
		cn_ASJC_code,
		cn_ASJC_field_name,
		cn_QS_Subject_area_code,
		cn_QS_Subject_area_field_name,
		cn_QS_Subject_code,
		cn_QS_Subject_field_name,
		cn_THE_code,
		cn_THE_field_name,
		cn_ANZSRC_FoR_2020_parent_code,
		cn_ANZSRC_FoR_2020_parent_name,
		cn_ANZSRC_FoR_2020_code,
		cn_ANZSRC_FoR_2020_name,
		cn_SDGs_2025,
		cn_Topic_Cluster_name,
		cn_Topic_Cluster_number,
		cn_Topic_Cluster_Prominence_Percentile,
		cn_Topic_name,
		cn_Topic_number,
		cn_Topic_Prominence_Percentile,
		cn_Topic_strength
	));
	/**
	 * Columns propagateToExtRDB keeps out of the table, so an article's stored rows never include
	 * its reference list or abstract.
	 */
	static Set<String> s_omit_columns = new HashSet<String>(Arrays.asList(
		cn_Reference,
		cn_Abstract
	));

	/**
	 * Hands SciValCSV the file, the error writer and the expected start of the header line, the
	 * quoted Title and Authors names followed by a comma; csv_part, createCSVParser and
	 * lastModified used below come from that parent.
	 */
	public SciValPublications(File file, PrintWriter err){
		super(file,
		      "\"" + cn_Title + "\",\"" + cn_Authors + "\"," , null, false, err);
	}

	public int forEachRecord(Consumer<CSVRecord> callback, PrintWriter err){
		// When TextUtility.textIsValid rejects the parent's csv_part, no parser is built and the
		// count is 0.
		if(!TextUtility.textIsValid(csv_part)) return 0;

		int num = 0;

		// try-with-resources closes the parser on every path, including when the callback throws.
		try(CSVParser parser=createCSVParser()){

			// The header check only prints to System.err, not to err, and never stops the run; a
			// column renamed in a newer export shows up here.
			for(String cn: parser.getHeaderNames()){
				if(!s_all_columns.contains(cn)){
					System.err.println("New column (" + cn + ") is found.");
				}
			}

			// num counts records already delivered, so if an IOException interrupts the loop, the
			// returned value is the number handled before the failure.
			for(CSVRecord rec: parser){
				callback.accept(rec);
				++num;
			}
		}
		catch(IOException ex){
			// IOException from building the parser is caught here too; with a null err the failure
			// is silent and only the count tells.
			if(err != null) err.println(ex);
		}

		return num;
	}

	public void propagateToExtRDB(CSVRecord rec, PrintWriter err){
		// lastModified comes from SciValCSV and becomes the time argument of the table update.
		extrdbUpdate(rec, s_omit_columns, lastModified);
	}

	//
	// DB Table Scheme
	//

	public static ExtRDB.ExtRDBColumn extrdb_c_eid = new ExtRDB.ExtRDBColumn("eid", Scopus.eidHandler);
	/**
	 * Together with eid these make an entity-attribute-value layout: one row per article and
	 * column name, with the cell text in value.
	 */
	public static PgRDB.Column extrdb_c_name = new PgRDB.Column("name");
	public static PgRDB.Column extrdb_c_value = new PgRDB.Column("value");

	/**
	 * eid and name are declared not null; value is not, so it can hold a missing cell.
	 */
	public static ExtRDB.ExtRDBTable extrdb_t_publication = new ExtRDB.ExtRDBTable(
		"scival_publication",
		extrdb_c_eid.notNull(),
		extrdb_c_name.notNull(),
		extrdb_c_value
	);

	//
	// Operations for DB Table
	//

	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew){
		// Indexes are built only when create reports a new table. The unique (eid, name, age) index
		// serves as replica identity, and the separate eid and name indexes support lookups by
		// article and by column.
		if(extrdb_t_publication.create(cluster, renew)){
			extrdb_t_publication.setReplicaIdentity(extrdb_t_publication.createIndex(true, extrdb_c_eid, extrdb_c_name, ExtRDB.c_age));
			extrdb_t_publication.createIndex(extrdb_c_eid, false);
			extrdb_t_publication.createIndex(extrdb_c_name, false);
		}
	}

	public static void extrdbUpdate(CSVRecord rec, Set<String> s_omits, long lastModified){
		// With Commons CSV, get with a name the header lacks throws IllegalArgumentException, so a
		// file without an EID column fails here instead of returning quietly.
		String v_eid = csv_value_compact(rec.get(cn_EID));
		if(!TextUtility.textIsValid(v_eid)) return;

		// A blank id and an id that Logistics.isValid rejects both drop the record without any
		// message.
		Scopus.ScopusArticleId scopusId = new Scopus.ScopusArticleId(v_eid);
		if(!Logistics.isValid(scopusId)) return;

		ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<ArrayList<PgRDB.Value>>();
		// cvs0 holds the eid value that every row starts with; each row below copies it into its
		// own list, so no two rows share a list.
		ArrayList<PgRDB.Value> cvs0 = new ArrayList<PgRDB.Value>();
		cvs0.add(extrdb_c_eid.createValue(scopusId));

		// Example: with headers EID, Title and Abstract and s_omit_columns as the omit set, two
		// rows are built, (id, "EID", id text) and (id, "Title", title); the EID column is itself
		// stored as a row.
		for(String cn: rec.getParser().getHeaderNames()){
			if(!TextUtility.textIsValid(cn)) continue;
			if(s_omits != null && s_omits.contains(cn)) continue;

			// Blank cells still produce a row, carrying whatever csv_value_compact returns for
			// them.
			String cv = csv_value_compact(rec.get(cn));

			ArrayList<PgRDB.Value> cvs = new ArrayList<PgRDB.Value>(cvs0);
			cvs.add(extrdb_c_name.createValue(cn));
			cvs.add(extrdb_c_value.createValue(cv));
			cvss.add(cvs);
		}

		// The where clause scopes the delete-and-insert to this article's eid, and lastModified is
		// passed through with the new rows.
		extrdb_t_publication.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_eid.eq(scopusId)), cvss);
	}

	public static void extrdbDelete(Scopus.ScopusArticleId eid, long lastModified){
		if(!Logistics.isValid(eid)) return;
		// Removes rows matching this article id; an id that Logistics.isValid rejects leaves the
		// table untouched.
		extrdb_t_publication.delete(new PgRDB.Where(extrdb_c_eid.eq(eid)));
	}

	public static void extrdbFlush(){
		extrdb_t_publication.flush();
	}

	public static void extrdbSweep(long before){
		// Passes the cutoff unchanged to the table's sweep.
		extrdb_t_publication.sweep(before);
	}

	/**
	 * Typed view of one article's stored rows. A value of -1 or null means no usable row was
	 * found: the column was absent, blank, a lone "-", or could not be parsed.
	 */
	public static class PublicationInfo extends ExtRDB.CommonValues {
		public long age = 0;
		public Scopus.ScopusArticleId eid;
		public Scopus.ScopusArticleId getScopusArticleId(){
			return eid;
		}

		public int v_year = -1;
		public UDate v_full_date = null;
		public double v_snip = -1.0;
		public double v_citescore = -1.0;
		public double v_citescore_percentile = -1.0;
		public int v_citations = -1;
		public double v_fwci = -1.0;
		public double v_fwo_tcp = -1.0;
		public String v_topic_cluster_name = null;
		public String v_topic_cluster_number = null;
		public double v_topic_cluster_prominence_percentile = -1.0;
		public String v_topic_name = null;
		public String v_topic_number = null;
		public double v_topic_prominence_percentile = -1.0;
		public String v_topic_strength = null;

		/**
		 * age holds the age read from the first selected row, not the time of construction.
		 */
		PublicationInfo(Scopus.ScopusArticleId scopusId, long lastAge){
			eid = scopusId;
			age = lastAge;
		}

		void set(String cn, String v){
			if(!TextUtility.textIsValid(cn)) return;
			// A lone "-" is skipped exactly like blank text, so it never overwrites a field.
			if(!TextUtility.textIsValid(v) || "-".equals(v)) return;

			switch(cn){
			case cn_Year:
				// Each numeric parse passes the field's current value as the second argument,
				// which is kept when parsing fails. For example, Year "n/a" arriving after "2021"
				// leaves 2021, and with no earlier row it leaves -1.
				v_year = TextUtility.textToInteger(v, v_year);
				break;
			case cn_Full_date:
				// Any other non-blank text builds a new UDate; what UDate does with an unusual
				// date format is left to that class.
				v_full_date = new UDate(v);
				break;
			case cn_SNIP:
				v_snip = TextUtility.textToReal(v, v_snip);
				break;
			case cn_CiteScore:
				v_citescore = TextUtility.textToReal(v, v_citescore);
				break;
			case cn_CiteScore_percentile:
				v_citescore_percentile = TextUtility.textToReal(v, v_citescore_percentile);
				break;
			case cn_Citations:
				v_citations = TextUtility.textToInteger(v, v_citations);
				break;
			case cn_FWCI:
				v_fwci = TextUtility.textToReal(v, v_fwci);
				break;
			case cn_FWO_TCP:
				v_fwo_tcp = TextUtility.textToReal(v, v_fwo_tcp);
				break;
			case cn_Topic_Cluster_name:
				v_topic_cluster_name = v;
				break;
			case cn_Topic_Cluster_number:
				v_topic_cluster_number = v;
				break;
			case cn_Topic_Cluster_Prominence_Percentile:
				v_topic_cluster_prominence_percentile = TextUtility.textToReal(v, v_topic_cluster_prominence_percentile);
				break;
			case cn_Topic_name:
				v_topic_name = v;
				break;
			case cn_Topic_number:
				v_topic_number = v;
				break;
			case cn_Topic_Prominence_Percentile:
				v_topic_prominence_percentile = TextUtility.textToReal(v, v_topic_prominence_percentile);
				break;
			case cn_Topic_strength:
				v_topic_strength = v;
				break;
			// EID and every unlisted name are ignored; the id comes from the constructor instead.
			case cn_EID:
				break;
			default:
				break;
			}
		}
	}

	public static PublicationInfo extrdbRetrievePublicationInfo(Scopus.ScopusArticleId scopusid){
		if(!Logistics.isValid(scopusid)) return null;

		PublicationInfo pi = null;

		try {
			// Each result row is a list in field order, so index 0 is age, 2 is name and 3 is
			// value; rows come back ordered by age.
			List<List<String>> list=Logistics.extrdbCluster.select(new PgRDB.Fields(ExtRDB.c_age, extrdb_c_eid, extrdb_c_name, extrdb_c_value), new PgRDB.From(extrdb_t_publication.getTable()), new PgRDB.Where(extrdb_c_eid.eq(scopusid.getLocalId(1))), new PgRDB.OrderBy(ExtRDB.c_age));
			if(list != null && !list.isEmpty()){
				// The instance is created only when at least one row exists, so an article with no
				// stored rows yields null rather than an empty object.
				pi = new PublicationInfo(scopusid, TextUtility.textToLong(list.get(0).get(0)));
				// If one name appears in rows of several ages, a later row in age order overwrites
				// an earlier parsable value.
				for(List<String> rec: list) pi.set(rec.get(2), rec.get(3));
			}
		}
		catch(SQLException ex){
			// On an SQL error the message goes to System.err and null is returned, as with an
			// invalid id or no rows; callers must check for null.
			ExtRDB.printSQLError(System.err, "extrdbRetrievePublicationInfo.select", ex);
		}

		return pi;
	}
}
