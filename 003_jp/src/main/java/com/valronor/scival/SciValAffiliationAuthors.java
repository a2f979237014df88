/*
 * Reads a SciVal export of authors and mirrors its author table into the scival_affiliation_author
 * table. The affiliation name is taken from the "Entity" line in the header block, and the author
 * rows come from the CSV block. Each author row becomes one name/value row per column. The
 * constructor parses the file once, and forEachRecord then hands records to a caller, which can
 * pass each one to propagateToExtRDB. Rows are keyed by affiliation name and Scopus author ID and
 * carry the file's modification time. The static helpers create, flush and sweep that shared
 * table.
 */
package com.valronor.scival;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import jp.ac.ixteria.db.common.PgRDB;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ExtRDB;
import jp.ac.ixteria.db.logistics.ExtRDBCluster;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.Scopus;

import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class SciValAffiliationAuthors extends SciValCSV {
	public static final String cn_Name = "Name";// 著者名
	public static final String cn_Scholarly_Output = "Scholarly Output";// 原著論文数

	public static final String cn_Most_recent_publication = "Most recent publication";// 最新の原著論文の出版物年
	static final String cn_Citations = "Citations";// 原著論文の被引用数
	static final String cn_Citations_per_Publication = "Citations per Publication";
	static final String cn_FWCI = "Field-Weighted Citation Impact";//FWCI
	static final String cn_h_index = "h-index";// h指数
	static final String cn_Output_in_Top_10p_Citation_Percentiles = "Output in Top 10% Citation Percentiles (field-weighted)";// TOP10percent

	static final String cn_Oldest_publication = "Oldest publication (since 1996)";// 最古の原著論文
	public static final String cn_Scopus_author_ID = "Scopus author ID";
	static final String cn_Scopus_author_profile = "Scopus author profile";
	static final String cn_Primary_author_affiliation = "Primary author affiliation*";
	static final String cn_ORCID = "ORCID (linked to Scopus author profile)";
	/**
	 * Known header names. forEachRecord only warns about other names and still delivers their
	 * records, and extrdbUpdate stores every column not omitted, known or not.
	 */
	static Set<String> s_all_columns = new HashSet<>(Arrays.asList(new String[] { cn_Name, cn_Scholarly_Output,
			cn_Most_recent_publication, cn_Citations, cn_Citations_per_Publication, cn_FWCI, cn_h_index, cn_Output_in_Top_10p_Citation_Percentiles, cn_Oldest_publication, cn_Scopus_author_ID, cn_Scopus_author_profile, cn_Primary_author_affiliation, cn_ORCID }));
	/**
	 * Columns left out when a record is stored; the profile column is the only one listed.
	 */
	static Set<String> s_omit_columns = new HashSet<>(Arrays.asList(new String[] { cn_Scopus_author_profile }));
	String affiliation_name = "";

	public String getAffiliationName() {
		return affiliation_name;
	}

	public SciValAffiliationAuthors(File file, PrintWriter err) {
		// The CSV block begins at the header line that starts with the Name and Scholarly Output
		// columns. It ends at a row whose first four fields are empty, so every line before that
		// header stays in head_part for the scan below.
		super(file, "\"Name\",\"Scholarly Output\",", "\"\",\"\",\"\",\"\",", true, err);
		for (String line : head_part) {
			if (!TextUtility.textIsValid(line)) {
				continue;
			}
			// If more than one Entity line appears, the last one wins. Example: the line
			// "Entity","Univ  of  X" loses its prefix and opening quote, is cut at the closing
			// quote, and compacts to Univ of X.
			if (line.startsWith("\"Entity\",")) {
				affiliation_name = line.substring("\"Entity\",".length());
				if (affiliation_name.startsWith("\"")) {
					affiliation_name = affiliation_name.substring(1);
				}
				// Cutting at the first remaining quote drops the closing quote and any later
				// fields, while an unquoted value keeps the rest of the line.
				int idx = affiliation_name.indexOf("\"");
				if (idx > 0) {
					affiliation_name = affiliation_name.substring(0, idx);
				}
				affiliation_name = csv_value_compact(affiliation_name);
			}
		}
	}

	/**
	 * Each call builds a fresh parser over the stored CSV text, so it can be repeated. Returns how
	 * many records reached the callback, and after an IOException it returns the count so far once
	 * the exception is written to err.
	 */
	public int forEachRecord(Consumer<CSVRecord> callback, PrintWriter err) {
		int num = 0;
		try (CSVParser p = createCSVParser()) {
			for (String cn : p.getHeaderNames()) {
				if (!s_all_columns.contains(cn)) {
					// Unknown headers are reported on System.err rather than err, and they do not
					// stop the loop.
					System.err.println("New column (" + cn + ") is found.");
				}
			}
			for (CSVRecord rec : p) {
				callback.accept(rec);
				++num;
			}
		} catch (IOException ex) {
			if (err != null) {
				err.println(ex);
			}
		}
		return num;
	}

	/**
	 * Stores one record under this file's affiliation name, using the file's modification time as
	 * the age and omitting the profile column.
	 */
	public void propagateToExtRDB(CSVRecord rec, PrintWriter err) {
		extrdbUpdate(affiliation_name, rec, s_omit_columns, lastModified);
	}

	/**
	 * Entity-attribute-value layout: each author yields one row per CSV column, with the header
	 * text in name and the compacted cell in value.
	 */
	public static PgRDB.Column extrdb_c_affname = new PgRDB.Column("affname");// 所属機関名
	public static ExtRDB.ExtRDBColumn extrdb_c_auid = new ExtRDB.ExtRDBColumn("auid", Scopus.auidHandler);// Scopus著者ID
	public static PgRDB.Column extrdb_c_name = new PgRDB.Column("name");// CSVの項目名
	public static PgRDB.Column extrdb_c_value = new PgRDB.Column("value");// CSVの項目の値
	public static ExtRDB.ExtRDBTable extrdb_t_affiliation_author = new ExtRDB.ExtRDBTable("scival_affiliation_author",
			extrdb_c_affname.notNull(), extrdb_c_auid.notNull(), extrdb_c_name.notNull(), extrdb_c_value);

	public static void extrdbCreateTable(ExtRDBCluster<ExtRDB> cluster, boolean renew) {
		if (extrdb_t_affiliation_author.create(cluster, renew)) {
			// The unique index on affiliation, author ID, column name and age serves as the replica
			// identity, so rows for one author are told apart by column name and age.
			extrdb_t_affiliation_author
					.setReplicaIdentity(extrdb_t_affiliation_author.createIndex(true, extrdb_c_affname, extrdb_c_auid, extrdb_c_name, ExtRDB.c_age));
			// Secondary indexes serve lookups by affiliation and author together, and by
			// affiliation, author or column name alone.
			extrdb_t_affiliation_author.createIndex(false, extrdb_c_affname, extrdb_c_auid);
			extrdb_t_affiliation_author.createIndex(extrdb_c_affname, false);
			extrdb_t_affiliation_author.createIndex(extrdb_c_auid, false);
			extrdb_t_affiliation_author.createIndex(extrdb_c_name, false);
		}
	}

	/**
	 * Builds rows from rec for one affiliation and author and hands them, with the matching
	 * affname and auid filter, to deleteAndMultipleInsert. Nothing is written when the affiliation
	 * or the compacted author ID is empty. Example: a record carrying all thirteen known headers,
	 * minus the omitted profile column, becomes twelve rows that each start with the same affname
	 * and auid.
	 */
	public static void extrdbUpdate(String affiliation_name, CSVRecord rec, Set<String> s_omits, long lastModified) {
		if (!TextUtility.textIsValid(affiliation_name)) {
			return;
		}
		String auid = csv_value_compact(rec.get(cn_Scopus_author_ID));
		if (!TextUtility.textIsValid(auid)) {
			return;
		}
		ArrayList<ArrayList<PgRDB.Value>> cvss = new ArrayList<>();
		ArrayList<PgRDB.Value> cvs0 = new ArrayList<>();
		cvs0.add(extrdb_c_affname.createValue(affiliation_name));
		cvs0.add(extrdb_c_auid.createValue(auid));
		for (String cn : rec.getParser().getHeaderNames()) {
			if (!TextUtility.textIsValid(cn)) {
				continue;
			}
			if (s_omits != null && s_omits.contains(cn)) {
				continue;
			}
			String cv = csv_value_compact(rec.get(cn));
			// Each column gets a fresh copy of the shared prefix, so every row's value list stays
			// separate.
			ArrayList<PgRDB.Value> cvs = new ArrayList<>(cvs0);
			cvs.add(extrdb_c_name.createValue(cn));
			cvs.add(extrdb_c_value.createValue(cv));
			cvss.add(cvs);
		}
		extrdb_t_affiliation_author.deleteAndMultipleInsert(lastModified, new PgRDB.Where(extrdb_c_affname.eq(affiliation_name), extrdb_c_auid.eq(auid)), cvss);
	}

	/**
	 * Removes the rows for one author under one affiliation and does nothing when either key is
	 * invalid. Unlike extrdbUpdate, it takes a Scopus.ScopusAuId and passes no age.
	 */
	public static void extrdbDelete(String affiliation_name, Scopus.ScopusAuId auid, long lastModified) {
		if (!TextUtility.textIsValid(affiliation_name)) {
			return;
		}
		if (!Logistics.isValid(auid)) {
			return;
		}
		extrdb_t_affiliation_author.delete(new PgRDB.Where(extrdb_c_affname.eq(affiliation_name), extrdb_c_auid.eq(auid)));
	}

	/**
	 * Both helpers delegate to the shared static table, so they act on the rows of every
	 * affiliation, not only those from one file.
	 */
	public static void extrdbFlush() {
		extrdb_t_affiliation_author.flush();
	}

	public static void extrdbSweep(long before) {
		extrdb_t_affiliation_author.sweep(before);
	}
}
