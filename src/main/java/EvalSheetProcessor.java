/*
 * Batch command-line program that connects to an EDB server, turns per-person evaluation data
 * files (named "<EID>.utlf" in the input directory) into HTML, LaTeX and PDF reports, and builds
 * distribution graphs, summary pages and spreadsheets under the output directory. main parses
 * options, loads the person and organization lists from workbooks and links persons to
 * organizations. It then runs a fixed sequence of phases on the shared Mgr worker pool, closing
 * each phase with waitForWorkers: summaries, placeholder pages, statistics and index pages,
 * graphs, PDFs, file copies, summary and all-works tables, and finally the access spreadsheet. Mgr
 * holds the maps that later phases read from earlier ones. In particular, printDistribution fills
 * the per-category summaries that the graph workers read, so it must run before the graph phase.
 * ESCommon.processingMode selects among default, EKPI and IAMS output; the mode changes file
 * names, titles and some columns.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.ClassUtility;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextProgress;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.GraphPlotter;
import jp.ac.ixteria.db.media.Media;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.media.UWorkbook;
import jp.ac.ixteria.db.rmi.impl.RMSSLClientSocketFactory;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFResolver;
import jp.ac.ixteria.db.utlf.content.UArray;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UReal;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryClient;
import jp.ac.ixteria.db.utlf.repository.UTLFRepositoryResolver;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbFile;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTrace;
import jp.ac.ixteria.edb.doc.HTML;
import jp.ac.ixteria.edb.evalsheet.ESCategory;
import jp.ac.ixteria.edb.evalsheet.ESCommon;
import jp.ac.ixteria.edb.evalsheet.ESSection;
import jp.ac.ixteria.edb.evalsheet.EvalSheet;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * All members are static and shared by main and by the worker tasks it starts. The static
 * initializer calls the POI XSSF loader's download before any workbook is read.
 */
public class EvalSheetProcessor {
	//
	static { ClassUtility.poiXSSFLoader.download(); }
	//
	static private boolean divSummaryLinkToPDF = true;
	/**
	 * Set by -fixed. While false, titles get mgr.presentDate appended, notice boxes are printed,
	 * and only the first EID of a person is linked, to a storage folder. When true, every EID
	 * links to the database browse page.
	 */
	static private boolean FIXED = false;
	/**
	 * Set by -eliminate-0point-item; main passes it to EvalSheet.setEliminate0PointItem before any
	 * worker builds a sheet.
	 */
	static private boolean eliminate0pointItem = false;
	//
	static private final String EvalSheetName = "evalsheet";
	static private final String EvalSheet_HTMLName = "evalsheet.html";
	static private final String EvalSheet_UTLFName = "evalsheet.utlf";
	static private final String EvalSheet_LaTeXName = "evalsheet.tex";
	static private final String EvalSheet_PDFName = "evalsheet.pdf";
	//
	static private final String EkpiName = "ekpi";
	static private final String Ekpi_HTMLName = "ekpi.html";
	static private final String Ekpi_UTLFName = "ekpi.utlf";
	static private final String Ekpi_LaTeXName = "ekpi.tex";
	static private final String Ekpi_PDFName = "ekpi.pdf";
    //
	static private final String IAMSName = "iams";
    static private final String IAMS_HTMLName = "iams.html";
    static final String IAMS_UTLFName = "iams.utlf";
    static private final String IAMS_LaTeXName = "iams.tex";
    static final String IAMS_PDFName = "iams.pdf";
	//
	static private EDB edb;
	//
	private static final int WORKERs = 12;
	//
	static UDict graph_config = null;
	//
	static private Set<File> pkiCACerts = new HashSet<>();
	/**
	 * Both sets collect repeatable -pki-ca-crt and -pki-crl-url options, so a path given twice is
	 * kept once. main turns them into arrays for RMSSLClientSocketFactory.initialize before the
	 * EDB connection is made.
	 */
	static private Set<File> pkiCRLURLs = new HashSet<>();
	//
	static private void usage_and_exit() {
		// Every path that reaches this method ends the JVM with exit status 0, including the calls
		// made after a required input failed to load.
		System.err.println("Usage: EvalSheetProcessor -pkcs12 <PKCS#12>");
		System.err.println("Usage: EvalSheetProcessor <EID-of-person>");
		System.err.println("Usage: EvalSheetProcessor -version");
		System.exit(0);
	}
	//
	static class CategorySummary extends ArrayList<ESCommon.ESC_Summary> {
		//
		CategorySummary(List<ESCommon.ESC_Summary> list) {
			// The list is copied and its statistics are computed once, here. Later changes to this
			// list are not reflected unless analyze is called again.
			this.addAll(list);
			this.analyze();
		}
		//
		void analyze() {
			// Only strictly positive values are counted, so zero scores do not pull down the
			// average. The standard deviation is the population form, sqrt(mean of squares −
			// square of mean). Example: values 0, 2 and 4 give num 2, sum 6, sum2 20, average 3,
			// variance 20/2 − 9 = 1, and standard deviation 1.
			int num = 0;
			double sum = 0.0;
			double sum2 = 0.0;
			for(ESCommon.ESC_Summary csum : this) {
				double v = csum.getValue();
				if(v <= 0.0)
					continue;
				++num;
				sum += v;
				sum2 += v * v;
			}
			nz_number = num;
			// With no positive value both results are set to 0 instead of dividing by zero.
			// createEffortStandardScore checks getNumber_NZ before using them.
			if(num == 0)
				nz_standarddeviation = nz_average = 0.0;
			else {
				nz_average = sum / num;
				nz_standarddeviation = Math.sqrt(sum2 / num - (sum / num) * (sum / num));
			}
		}
		//
		int nz_number = 0;
		double nz_average = 0.0;
		double nz_standarddeviation = 0.0;
		int getNumber_NZ() { return nz_number; }
		double getAverage_NZ() { return nz_average; }
		double getStandardDeviation_NZ() { return nz_standarddeviation; }
	}
	//
	static class Mgr extends TaskWorkers implements EdbTrace {
		//
		Mgr() {
			// Mgr is both the worker pool, with WORKERs tasks, and the holder of run-wide state.
			// main creates one instance and reuses it for every phase, separating the phases with
			// waitForWorkers.
			super(WORKERs);
			this.setWorkerKeepAlive(true);
		}
		//
		File inDir = new File("");
		File outDir = new File("");
		int year = 2015;
		/**
		 * Set by main before any page is written; pages append it to their title while FIXED is
		 * false.
		 */
		String presentDate;
		/**
		 * Repository resolver created in main. It is also installed on the EDB connection, so
		 * sheets loaded by the workers resolve references through it.
		 */
		UTLFResolver resolver;
		/**
		 * Created by grapherStart before the graph phase and cleared by grapherTerminate after it;
		 * every plot method dereferences it.
		 */
		GraphPlotter.Config grapher;
		/**
		 * Keyed by the index of a summable category, counted over summable categories only.
		 * printDistribution fills it on the main thread; the graph and effort methods only read it
		 * afterwards, which is why it need not be synchronized.
		 */
		HashMap<Integer, CategorySummary> m_cat_csummaries = new HashMap<>();
		/**
		 * Summary workers put into this map concurrently, hence the synchronized wrapper. Keys are
		 * the person's EID, or the summary's own EID for files whose EID matches no known person.
		 */
		Map<EdbEID, ESCommon.Summary> m_summaries = Collections.synchronizedMap(new HashMap<EdbEID, ESCommon.Summary>());
		//
		String basename = EvalSheetName;
		String page_summary = Page_EvalSheet_Summary;
		String page_allWorks = Page_EvalSheet_AllWorks;
		String div_summary = "summary";
		String div_allWorks = "all-works";
		//
		void setMode(ESCommon.ProcessingMode mode) {
			// Maps the mode to the file base name, to the summary and all-works page paths
			// relative to outDir, and to the per-division page names. Example: EKPI makes a
			// person's report data/<uid>/ekpi.html and the overall summary
			// summary/summary-ekpi.html.
			switch(mode) {
				case IAMS:
					basename = IAMSName;
					page_summary = Page_IAMS_Summary;
					page_allWorks = Page_IAMS_AllWorks;
					div_summary = IAMS_DIVSummary;
					div_allWorks = IAMS_DIVAllWorks;
					break;
				case EKPI:
					basename = EkpiName;
					page_summary = Page_Ekpi_Summary;
					page_allWorks = Page_Ekpi_AllWorks;
					div_summary = Ekpi_DIVSummary;
					div_allWorks = Ekpi_DIVAllWorks;
					break;
				default:
					basename = EvalSheetName;
					page_summary = Page_EvalSheet_Summary;
					page_allWorks = Page_EvalSheet_AllWorks;
					div_summary = EvalSheet_DIVSummary;
					div_allWorks = EvalSheet_DIVAllWorks;
					break;
			}
		}
		//
		UDict edb2ait_dict = new UDict();
		/**
		 * If the file cannot be read or has no content dictionary, the previous dictionary
		 * (initially empty) is kept; errors are only printed.
		 */
		void loadEDB2AITTable(File fn) {
			try {
				UTLF u = new UTLF(fn);
				if(u != null) {
					UDict d = u.getContentDict();
					if(d != null)
						edb2ait_dict = d;
				}
			} catch(UTLFException | IOException ex) {
				System.err.println(ex);
			}
		}
		//
		List<ESPerson> l_persons;
		/**
		 * Maps every EID of every person to that person. Persons may have several EIDs; on a
		 * duplicate EID, main keeps the first owner and reports the rest. Summary workers also put
		 * into it, hence the synchronized wrapper.
		 */
		Map<EdbEID, ESPerson> m_eid2person = Collections.synchronizedMap(new HashMap<EdbEID, ESPerson>());
		/**
		 * Summaries whose EID matched no listed person and no EDB person. printSubmitted lists
		 * them under the "others" heading with links to data/S<EID>.
		 */
		Map<EdbEID, ESCommon.Summary> m_other_eid2person = Collections.synchronizedMap(new HashMap<EdbEID, ESCommon.Summary>());
		//
		List<ESOrganization> l_organizations;
		/**
		 * Persons are matched to organizations by affiliation1 alone, or else by affiliation1
		 * followed by affiliation2 in full-width parentheses.
		 */
		Map<String, ESOrganization> m_name2organization = Collections.synchronizedMap(new HashMap<String, ESOrganization>());
		//
		int submitted = 0;
		int npersons = 0;
		/**
		 * One entry per category of the year's template, indexed over all categories, the same way
		 * createSummary_person indexes it.
		 */
		CatStat[] categoryStats;
		/**
		 * Builds an empty sheet only to learn the category layout. It then feeds the value of
		 * every summary into the CatStat for each summable, used category. Unused or non-summable
		 * positions keep an empty CatStat whose v_max is 0.
		 */
		void makeCategoryStatistics() {
			EvalSheet template = EvalSheet.createEmptyEvalSheet(edb, year);
			categoryStats = new CatStat[template.getCategories().size()];
			for(int i = 0; i < categoryStats.length; ++i)
				categoryStats[i] = new CatStat();
			for(EdbEID e : m_summaries.keySet()) {
				ESCommon.Summary summary = m_summaries.get(e);
				int ncat = 0;
				for(ESCategory cat : template.getCategories()) {
					if(cat.isSummable() && cat.toBeUsed())
						categoryStats[ncat].addValue(summary.getCategory(ncat).getValue());
					++ncat;
				}
			}
		}
		//
		List<USS.Saver> ussSavers = new Vector<>();
		//
		void grapherStart(UDict dict) {
			// Builds the plot configuration from the -graph-conf dictionary. It must run before
			// any make*GraphOne call, because those read mgr.grapher.
			grapher = new GraphPlotter.Config(dict, true);
			grapher.target = -1;
			grapher.initialize();
		}
		/**
		 * Ends the plotter after the graph phase. Any plot made after this point would find
		 * grapher null.
		 */
		void grapherTerminate() {
			grapher.terminate();
			grapher = null;
		}
		//
		@Override
		public void edbTracePrint(CharSequence s) {
		}
		/**
		 * Plain trace output is discarded by the empty method above; warnings, alerts and
		 * disconnect notices go to stderr.
		 */
		@Override
		public void edbTraceWarningPrint(CharSequence s) {
			System.err.println(s);
		}
		@Override
		public void edbTraceAlertPrint(CharSequence s) {
			System.err.println(s);
		}
		@Override
		public void edbAbnormallyDisconnected(CharSequence s) {
			System.err.println(s);
		}
	}
	//
	private static void storeReportedList(List<EdbEID> list, File dst) {
		// Writes each EID as a decimal string into a UTLF array stamped with the current date. The
		// destination passed by main is relative to the working directory, not outDir. Failures
		// are only printed.
		try {
			UArray array = new UArray();
			for(EdbEID e : list)
				array.addObject(new UString(""+e.eid()));
			UTLF reported = new UTLF();
			reported.setDateNow();
			reported.setContentArray(array);
			reported.save(dst);
		} catch (UTLFException | IOException ex) {
			System.err.println("storeReportedList: " + ex);
		}
	}
	//
	private static Set<EdbEID> loadPickupSet(File src) {
		// Each string entry that parses as text becomes an EID. If reading fails, the EIDs
		// collected so far are returned, possibly none. Because main then holds a non-null set, an
		// empty set rejects every input file.
		Set<EdbEID> set = new HashSet<>();
		try {
			UTLF pickup = new UTLF(src);
			for(UString us : pickup.getObjectList(UString.class)) {
				String s = us.getText();
				if(TextUtility.textIsValid(s))
					set.add(new EdbEID(TextUtility.textToInteger(s)));
			}
		} catch (UTLFException | IOException ex) {
			System.err.println("loadPickupList: " + ex);
		}
		// The count is printed even after a failure, so it shows how many EIDs took effect.
		System.err.println("loadPickupList: " + set.size() + " EIDs was loaded.");
		return set;
	}
	//
	public static void main(String[] args) throws Exception {
		//	
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		// Both standard streams are rewrapped with autoflush and UTF-8, so the Japanese progress
		// and error text is written in one known encoding.
		System.setErr(new PrintStream(System.err, true, "UTF-8"));
		//
		String pkcs12file = "";
		// The value of -pkcs12pass is a file path. The password is the first line of that file, or
		// is read from stdin when the file yields no line.
		String pkcs12pass = "";
		EdbEID eid = EdbEID.NULL;
		File personListFile = null;
		File pickupListFile = null;
		File diagnosisImportanceFile = null;
		File organizationListFile = null;
		String gridName = "";
		//
		Mgr mgr = new Mgr();
		//
		for(int i = 0; i < args.length; ++i) {
			// An option that needs a value is matched only when another argument follows. Without
			// one it falls through to "Unknown option". Any argument not starting with "-" is
			// parsed as an EID; the last one wins.
			String arg = args[i];
			if(arg.startsWith("-")) {
				if("-pkcs12".equals(arg) && i+1 < args.length)
					pkcs12file = args[++i];
				else if("-pkcs12pass".equals(arg) && i+1 < args.length)
					pkcs12pass = args[++i];
				else if("-pki-ca-crt".equals(args[i]) && i+1 < args.length)
					pkiCACerts.add(new File(args[++i]));
				else if("-pki-crl-url".equals(args[i]) && i+1 < args.length)
					pkiCRLURLs.add(new File(args[++i]));
				else if("-indir".equals(arg) && i+1 < args.length)
					mgr.inDir = new File(args[++i]);
				else if("-outdir".equals(arg) && i+1 < args.length)
					mgr.outDir = new File(args[++i]);
				else if("-year".equals(arg) && i+1 < args.length)
					mgr.year = TextUtility.textToInteger(args[++i]);
				else if("-person-list".equals(arg) && i+1 < args.length)
					personListFile = new File(args[++i]);
				else if("-pickup-list".equals(arg) && i+1 < args.length) {
					// An invalid value is not consumed here, so the next loop pass sees it and,
					// since it lacks a leading "-", parses it as an EID.
					if(TextUtility.textIsValid(args[i+1]))
						pickupListFile = new File(args[++i]);
				} else if("-diagnosis-importance".equals(arg) && i+1 < args.length) {
					// Unlike -pickup-list, the value is always consumed; the file is set only when
					// the text is valid.
					++i;
					if(TextUtility.textIsValid(args[i]))
						diagnosisImportanceFile = new File(args[i]);
				} else if("-organization-list".equals(arg) && i+1 < args.length)
					organizationListFile = new File(args[++i]);
				else if("-fixed".equals(arg))
					FIXED = true;
		else if("-eliminate-0point-item".equals(arg)) {
			eliminate0pointItem = true;
			System.err.println("Eliminate 0point Item");
		}
				else if("-make-category-pdf".equals(arg)) {
					// ignored
				} else if("-mode".equals(arg) && i+1 < args.length) {
					// -mode writes the global ESCommon.processingMode, which every page method
					// reads. An unrecognized name leaves the earlier mode in place.
					++i;
					String mode = args[i];
					if("EKPI".equals(mode)) {
						ESCommon.processingMode = ESCommon.ProcessingMode.EKPI;
						System.err.println("EKPI Mode");
					}
					else if("IAMS".equals(mode)) {
						ESCommon.processingMode = ESCommon.ProcessingMode.IAMS;
						System.err.println("IAMS Mode");
					}
					else
						System.err.println("Unknown mode: " + mode);
				} else if("-pdf-maker-script".equals(arg) && i+1 < args.length) {
					++i;
					// Replaces the default script path, which is relative to the working
					// directory. makePDF runs this script once per .tex file.
					PDFMAKER_SCRIPT = args[i];
				} else if("-grid".equals(arg) && i+1 < args.length) {
					++i;
					gridName = args[i];
		} else if(args[i].equals("-edb2ait") && i+1 < args.length)
			mgr.loadEDB2AITTable(new File(args[++i]));
				else if("-graph-conf".equals(args[i]) && i+1 < args.length) {
					// -graph-conf is loaded immediately. A load failure leaves graph_config null,
					// which stops the run right after parsing.
					try {
						UTLF u = new UTLF(new File(args[++i]));
						if(u != null)
							graph_config = u.getContentDict();
					} catch(UTLFException | IOException ex) {
						System.err.println(ex);
					}
				} else
					System.err.println("Unknown option: " + arg);
			} else
				eid = new EdbEID(TextUtility.textToInteger(arg));
		}
		// Called only after all arguments are read, so the mode chosen by -mode is final before
		// any name is derived from it.
		mgr.setMode(ESCommon.processingMode);
		//
		if(personListFile == null || organizationListFile == null) {
			// A missing person or organization list ends the run here, before any connection is
			// attempted.
			System.err.println("Person / Organization List was not specified.");
			usage_and_exit();
		}
		if(graph_config == null) {
			System.err.println("Option -graph-conf must be set.");
			usage_and_exit();
		}
		//
		mgr.presentDate = "["+getPresentDate()+" 現在]";
		//	
		RMSSLClientSocketFactory.initialize(
				pkiCACerts.toArray(new File[0]),
				new File(pkcs12file), new File(pkcs12pass),
				pkiCRLURLs.toArray(new File[0]));
		//
		edb = new EDB();
		// The EDB trace goes to mgr, so warnings from the library and from the workers end up on
		// stderr.
		edb.setTrace(mgr);
		UTLFRepositoryClient repository = Logistics.createRepositoryClient(true, true);
		// Resolver over a repository client, with 1 passed as its second argument; the same
		// resolver is installed on edb below.
		mgr.resolver = new UTLFRepositoryResolver(repository, 1);
		mgr.grapherStart(graph_config);
		// The graph and summary directories are created up front because printDistribution and the
		// summary pages write into them without creating them.
		new File(mgr.outDir, GraphDir).mkdirs();
		new File(mgr.outDir, Dir_Summary).mkdirs();
		//	
		edb.setUTLFResolver(mgr.resolver);
		// A connection is attempted only when both -pkcs12 and -pkcs12pass were given. Otherwise
		// edb stays disconnected and the run ends below.
		if(TextUtility.textIsValid(pkcs12file) && TextUtility.textIsValid(pkcs12pass)) {
			try {
				String s = null;
				if(TextUtility.textIsValid(pkcs12pass)) {
					BufferedReader sin = new BufferedReader(new InputStreamReader(EdbFile.openForRead(new File(pkcs12pass))));
					s = sin.readLine();
					sin.close();
				}
				if(s == null) {
					BufferedReader sin = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
					System.err.print("pkcs12 decryption password: ");
					s = sin.readLine();
				}
				// The result of connect is not used; the isConnected check below decides whether
				// to continue.
				boolean st = false;
				if(s != null)
					st = edb.connect(pkcs12file, s.toCharArray());
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}
		if(!edb.isConnected())
			usage_and_exit();
		if(gridName != null)
			Media.setupDefaultGrid(gridName);
		//
		EvalSheet.setBatchProcessing(true);
		// Both flags are set before the first EvalSheet is created by a worker.
		EvalSheet.setEliminate0PointItem(eliminate0pointItem);
		//
		USS person_list_uss = null;
		// Only FileNotFoundException is caught; other IOExceptions, for example from closing the
		// stream, propagate out of main.
		try(FileInputStream fin = new FileInputStream(personListFile)) {
			person_list_uss = UWorkbook.loadAsUSS(fin, 1, 0, null, 0);
		} catch (FileNotFoundException ex) {
			System.err.println(ex);
		}
		if(person_list_uss == null) {
			System.err.println("person list is not loaded.");
			usage_and_exit();
		}
		// In IAMS mode the researcher parser returns IAMS.Researcher objects, which later join
		// IAMS organizations; other modes use the plain ESPerson parser.
		switch(ESCommon.processingMode) {
			case IAMS:
				mgr.l_persons = new ArrayList<>(IAMS.parseResearcherList(mgr, person_list_uss));
				break;
			default:
				mgr.l_persons = ESPerson.parseList(mgr, person_list_uss);
				break;
		}
		//
		for(ESPerson p : mgr.l_persons) {
			// A person may own several EIDs. The first mapping is kept and later claims are
			// reported as duplicates.
			for(EdbEID e : p.s_eid) {
				if(mgr.m_eid2person.get(e) != null)
					System.err.println(e + " is duplicated.");
				else
					mgr.m_eid2person.put(e, p);
			}
		}
		//
		if(diagnosisImportanceFile != null) {
			// The diagnosis-importance list is optional; a load failure is reported and the run
			// goes on without it.
			USS diagnosis_importance_uss = null;
			try (FileInputStream fin = new FileInputStream(diagnosisImportanceFile)) {
				diagnosis_importance_uss = UWorkbook.loadAsUSS(fin, 1, 0, null, 0);
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
			}
			if(diagnosis_importance_uss != null)
				ESPerson.mergeDiagnosisImportance(mgr, diagnosis_importance_uss);
			else
				System.err.println("Failed to Load: " + diagnosisImportanceFile);
		}
		//
		USS organization_list_uss = null;
		// The organization list is required; the same loading rules as for the person list apply.
		try (FileInputStream fin = new FileInputStream(organizationListFile)) {
			organization_list_uss = UWorkbook.loadAsUSS(fin, 1, 0, null, 0);
		} catch (FileNotFoundException ex) {
			System.err.println(ex);
		}
		if(organization_list_uss == null) {
			System.err.println("organization list is not loaded.");
			usage_and_exit();
		}
		switch(ESCommon.processingMode) {
			case IAMS:
				mgr.l_organizations = new ArrayList<ESOrganization>(IAMS.parseOrganizationList(mgr, organization_list_uss));
				break;
			default:
				mgr.l_organizations = ESOrganization.parseList(mgr, organization_list_uss);
				break;
		}
		//
		for(ESOrganization o : mgr.l_organizations) {
			// Each organization's division directory is created before any worker writes into it.
			// Organizations with the same name overwrite each other in the map, the last one
			// winning.
			new File(mgr.outDir, DIVDir + "/" + o.dir).mkdirs();
			mgr.m_name2organization.put(o.getName(), o);
		}
		//
		for(ESPerson p : mgr.l_persons) {
			// Persons without a valid affiliation1 join no organization. Otherwise the plain name
			// is tried first, then the combined name. Example: affiliation1 "A" and affiliation2
			// "B" match an organization named "A（B）".
			if(!TextUtility.textIsValid(p.affiliation1))
				continue;
			ESOrganization o = mgr.m_name2organization.get(p.affiliation1);
			if(o == null)
				o = mgr.m_name2organization.get(p.affiliation1 + "（" + p.affiliation2 + "）");
			if(o != null)
				o.l_persons.add(p);
			// In IAMS mode the person is also registered with the IAMS organization object, which
			// feeds its synthesized report.
			if(ESCommon.processingMode == ESCommon.ProcessingMode.IAMS
					&& o instanceof IAMS.Organization
					&& p instanceof IAMS.Researcher)
				((IAMS.Organization)o).add((IAMS.Researcher)p);
		}
		//
		File[] files = mgr.inDir.listFiles();
		// listFiles returns null when inDir is missing or not a directory. In that case no
		// summaries are made, and the later phases run with empty data.
		if(files != null) {
			//
			Set<EdbEID> pickupSet = null;
			// With a pickup list, only EIDs in the set are processed; files from other EIDs are
			// rejected as past the deadline.
			if(pickupListFile != null)
				pickupSet = loadPickupSet(pickupListFile);
			//
			ArrayList<EdbEID> list = new ArrayList<>();
			for(File inFile : files) {
				String name = inFile.getName();
				// Only names ending in ".utlf" qualify, and the part before the last dot is the
				// EID. Example: "1234.utlf" gives EID 1234. In IAMS mode the EID must also belong
				// to a listed person.
				int idx = name.lastIndexOf(".");
				if(idx < 0 || !".utlf".equals(name.substring(idx)))
					continue;
				name = name.substring(0, idx);
				EdbEID e = new EdbEID(TextUtility.textToInteger(name));
				if(e.isValid() && (ESCommon.processingMode != ESCommon.ProcessingMode.IAMS || mgr.m_eid2person.get(e) != null)) {
					if(pickupSet != null && !(pickupSet.contains(e))) {
						System.err.println("Report from " + e + " has been REJECTED! (exceed deadline)");
						continue;
					}
					list.add(e);
				}
			}
			//
			if(pickupListFile == null)
				storeReportedList(list, new File("document/reported.utlf"));
			//
			TextProgress tprog = new TextProgress(System.err, "EvalSheet ", 4, 16, list.size());
			tprog.begin();
			for(EdbEID e : list) {
				// One summary worker per accepted EID. Each writes its own output directory and
				// puts into the shared synchronized maps.
				mgr.startWorker(new EvalSheetSummaryMaker(e)::make, mgr, 0x000000c0);
				tprog.incrementAndGet();
			}
			// Barrier: p.dir, p.summary and m_summaries must be complete before the placeholder
			// and statistics phases read them.
			mgr.waitForWorkers();
			tprog.end();
		}
		//
		for(ESPerson p : mgr.l_persons) {
			// Persons who already got an output directory from a summary worker are skipped. The
			// rest get data/<uid> and a "no report" page, using the EDB uid or else the AIT uid.
			// Persons with neither keep a null dir and are left out of the access file.
			if(p.dir != null)
				continue;
			String uid = p.getEDBUID();
			if(!TextUtility.textIsValid(uid))
				uid = p.getAITUID();
			if(!TextUtility.textIsValid(uid))
				continue;
			p.dir = new File(Dir_Data + "/" + uid);
			mgr.startWorker(new DummyPageMaker(p.dir)::make, mgr, 0x000000c0);
		}
		// Placeholder pages are finished before the main thread starts the statistics and the page
		// output that follow.
		mgr.waitForWorkers(); // DON'T REMOVE THIS !
		//
		mgr.makeCategoryStatistics();
		//
		for(ESPerson p : mgr.l_persons) {
			// Only persons whose tobeCounted is true enter the totals; those that also have a
			// summary count as submitted. The same rule is applied per organization to its own
			// person list.
			if(!p.tobeCounted())
				continue;
			++mgr.npersons;
			if(p.summary == null)
				continue;
			++mgr.submitted;
		}
		for(ESOrganization o : mgr.l_organizations) {
			for(ESPerson p : o.l_persons) {
				if(!p.tobeCounted())
					continue;
				++o.npersons;
				if(p.summary == null)
					continue;
				++o.submitted;
			}
		}
		//
		EdbFile.createEdbClientLauncher(new File(mgr.outDir, SNIPExists), ESCommon.SNIP_yes_but);
		// Launcher files for the two SNIP lists; the overall summary page links to them.
		EdbFile.createEdbClientLauncher(new File(mgr.outDir, SNIPNotExists), ESCommon.SNIP_no_but);
		//
		printIndex(mgr, new File(mgr.outDir, HTMLPage_TOC));
		// The submitted and distribution page names depend on the mode. printDistribution must
		// come before the graph phase, because it fills m_cat_csummaries.
		switch(ESCommon.processingMode) {
			case IAMS:
				printSubmitted(mgr, new File(mgr.outDir, HTMLPage_IAMS_Submitted));
				printDistribution(mgr, new File(mgr.outDir, HTMLPage_IAMS_Distribution));
				break;
			case EKPI:
				printSubmitted(mgr, new File(mgr.outDir, HTMLPage_Ekpi_Submitted));
				printDistribution(mgr, new File(mgr.outDir, HTMLPage_Ekpi_Distribution));
				break;
			default:
				printSubmitted(mgr, new File(mgr.outDir, HTMLPage_EvalSheet_Submitted));
				printDistribution(mgr, new File(mgr.outDir, HTMLPage_EvalSheet_Distribution));
				break;
		}
		System.err.print("Making Graphs... ");
		// One graph worker per person; persons without a summary return at once. The plotter is
		// terminated only after the barrier, so no graph may be drawn after this block.
		for(ESPerson p : mgr.l_persons)
			mgr.startWorker(new EvalSheetPostGraphMaker(p.eid)::make, mgr, 0x000000c0);
		mgr.waitForWorkers();
		mgr.grapherTerminate();
		System.err.println("done.");
		//
		TextProgress tprog = new TextProgress(System.err, "Making PDF ", 4, 16, mgr.l_persons.size());
		// PDFs are made per person by the external script, from the .tex written in the summary
		// phase.
		tprog.begin();
		for(ESPerson p : mgr.l_persons) {
			mgr.startWorker(new EvalSheetPostPDFMaker(p.eid)::make, mgr, 0x000000c0);
			tprog.incrementAndGet();
		}
		mgr.waitForWorkers();
		tprog.end();
		//
		switch(ESCommon.processingMode) {
			// IAMS mode additionally makes one PDF per IAMS organization, from the .tex in that
			// organization's division directory.
			case IAMS:
				//
				tprog = new TextProgress(System.err, "Making PDF for IAMS ", 4, 16, IAMS.s_organizations.size());
				tprog.begin();
				for(IAMS.Organization o : IAMS.s_organizations) {
					mgr.startWorker(new EvalSheetPostPDFMaker(o)::make, mgr, 0x000000c0);
					tprog.incrementAndGet();
				}
				mgr.waitForWorkers();
				tprog.end();
				break;
			default:
				break;
		}
		//
		for(ESPerson p : mgr.l_persons)
			mgr.startWorker(new EvalSheetPostFileCopy(p.eid)::make, mgr, 0x000000c0);
		// Copies into the division tree happen only after the PDF phase, because the copy worker
		// copies the PDFs it produced.
		mgr.waitForWorkers();
		//
		mgr.startWorker(() -> {
			// The three whole-population pages run in parallel; each writes its own HTML and
			// spreadsheet files. relToTop is "../" because these pages sit one level below outDir,
			// under summary/.
			System.err.println("Print Summary");
			printSummary(mgr, null, new File(mgr.outDir, mgr.page_summary+".html"), new File(mgr.outDir, mgr.page_summary), mgr.l_persons, "../");
		});
		mgr.startWorker(() -> {
			System.err.println("Print All Works");
			printAllWorks(mgr, null, new File(mgr.outDir, mgr.page_allWorks+".html"), new File(mgr.outDir, mgr.page_allWorks), mgr.l_persons, "../", false);
		});
		mgr.startWorker(() -> {
			System.err.println("Print All Works (detail)");
			printAllWorks(mgr, null, new File(mgr.outDir, mgr.page_allWorks + "-detail.html"), new File(mgr.outDir, mgr.page_allWorks + "-detail"), mgr.l_persons, "../", true);
		});
		//
		for(ESOrganization o : mgr.l_organizations) {
			// Per organization, the same three pages are written under division/<dir>/, two levels
			// below outDir, hence "../../". Each lambda captures the current organization.
			mgr.startWorker(() -> {
				System.err.println("Print Summary for " + o.getName());
				printSummary(mgr, o.getName(),
						new File(mgr.outDir, DIVDir + "/" + o.dir + "/" + mgr.div_summary+".html"),
						new File(mgr.outDir, DIVDir + "/" + o.dir + "/" + mgr.div_summary), o.l_persons, "../../");
			});
			mgr.startWorker(() -> printAllWorks(
					mgr, o.getName(),
					new File(mgr.outDir, DIVDir + "/" + o.dir + "/" + mgr.div_allWorks+".html"),
					new File(mgr.outDir, DIVDir + "/" + o.dir + "/" + mgr.div_allWorks), o.l_persons, "../../", false));
			mgr.startWorker(() -> printAllWorks(
					mgr, o.getName(),
					new File(mgr.outDir, DIVDir + "/" + o.dir + "/" + mgr.div_allWorks + "-detail.html"),
					new File(mgr.outDir, DIVDir + "/" + o.dir + "/" + mgr.div_allWorks + "-detail"), o.l_persons, "../../", true));
		}
		// Barrier before the access spreadsheet. System.exit afterwards ends the JVM regardless of
		// other running threads, so every collected saver is waited on first.
		mgr.waitForWorkers();
		//
		makeAccessFile(mgr);
		//
		USS.waitForSpreadSheetSavers(mgr.ussSavers);
		//
		System.exit(0);
	}
	//
	static ArrayList<EdbDoc.Content> createSummaryCell(EdbPrint uss, ESCommon.ESS_Summary sum, boolean small, CatStat stat, boolean printValue) {
		// Returns a single-cell list and also prints that cell into uss when one is given.
		ArrayList<EdbDoc.Content> list = new ArrayList<>();
		EdbDoc.Container cell = EdbDoc.createCell();
		//
		boolean excellent = false;
		//
		if(printValue) {
			// Value mode shows the value right-aligned with one decimal when it is positive. A
			// zero or negative value goes through the alternate constructor with an empty second
			// argument.
			double v = sum.getValue();
			// A cell counts as excellent above 60% of the category maximum. Example: v_max 200
			// makes any value over 120 excellent. Only category cells receive a CatStat from their
			// callers, so section cells never qualify.
			excellent = stat != null && v > stat.v_max * 0.6;
			if(v > 0.0)
				cell.add(EdbDoc.TextAlign.Right, new HTML.Style("padding", "1px")).add(new EdbDoc.RealText(1, v));
			else
				cell.add(new EdbDoc.RealText(v, ""));
		} else {
			int v = sum.getCount();
			// Count mode compares the item count against the same v_max that
			// makeCategoryStatistics collected from values.
			excellent = stat != null && v > stat.v_max * 0.6;
			if(v > 0)
				cell.add(EdbDoc.TextAlign.Right, new HTML.Style("padding", "1px")).add(new EdbDoc.IntegerText(v));
			else
				cell.add(new EdbDoc.IntegerText(v, ""));
		}
		// Excellent cells get red text in every mode except IAMS.
		if(ESCommon.processingMode != ESCommon.ProcessingMode.IAMS
				&& excellent)
			cell.fgc("red");
		//
		switch(sum.getErr()) {
			// The error state sets the background: pale yellow for Warning, red for Alert, none
			// otherwise.
			case Warning: cell.bgc("#ffffc0;"); break;
			case Alert: cell.bgc("#ff0000;"); break;
			default: break;
		}
		// Section cells (small) use 90% text size; category cells are bold instead.
		cell.add(small ? EdbDoc.TextSize.p90 : EdbDoc.TextWeight.Bold);
		list.add(cell);
		if(uss != null)
			uss.print(cell);
		return list;
	}
	//
	static class CatStat {
		/**
		 * Both extremes start at 0, so v_min never rises above 0 and v_max never falls below 0.
		 * Example: values 5 and 8 give v_min 0, v_max 8, v_total 13 and num 2.
		 */
		double v_min = 0.0;
		double v_max = 0.0;
		double v_total = 0.0;
		int num = 0;
		//
		void addValue(double v) {
			if(v_min > v) v_min = v;
			if(v_max < v) v_max = v;
			v_total += v;
			++num;
		}
	}
	//
	static CharSequence getPresentDate() {
		return ChronoUtility.toDateTimeText(ChronoUtility.nowAsLocalDateTime());
	}
	//
	static final String HTMLPage_TOC = "0-TableOfContents.html";
	//
	static final String HTMLPage_EvalSheet_Submitted = "1-Submitted.html";
	static final String HTMLPage_Ekpi_Submitted = "1-Submitted-ekpi.html";
	static final String HTMLPage_IAMS_Submitted = "1-Submitted-iams.html";
	//
	static final String HTMLPage_EvalSheet_Distribution = "2-Distribution.html";
	static final String HTMLPage_Ekpi_Distribution = "2-Distribution-ekpi.html";
	static final String HTMLPage_IAMS_Distribution = "2-Distribution-iams.html";
	//
	static final String GraphDir = "graph";
	//
	static final String Page_EvalSheet_Summary = "summary/summary";
	static final String Page_Ekpi_Summary = "summary/summary-ekpi";
	static final String Page_IAMS_Summary = "summary/summary-iams";
	static final String Page_EvalSheet_AllWorks = "summary/all-works";
	static final String Page_Ekpi_AllWorks = "summary/all-works-ekpi";
	static final String Page_IAMS_AllWorks = "summary/all-works-iams";
	//
	static final String DIVDir = "division";
	//
	static final String EvalSheet_DIVSummary = "summary-evalsheet";
	static final String Ekpi_DIVSummary = "summary-ekpi";
	static final String IAMS_DIVSummary = "summary-iams";
	static final String EvalSheet_DIVAllWorks = "all-works-evalsheet";
	static final String Ekpi_DIVAllWorks = "all-works-ekpi";
	static final String IAMS_DIVAllWorks = "all-works-iams";
	/**
	 * Launcher files created by main and linked from the overall summary page only.
	 */
	static final String SNIPExists = "summary/SNIP-exists.jnlp";
	static final String SNIPNotExists = "summary/SNIP-not-exists.jnlp";
	//
	static final String Dir_Summary = "summary";
	/**
	 * Person reports go to data/<uid>, or to data/S<EID> when no uid is known.
	 */
	static final String Dir_Data = "data";
	//
	static class MultiValues {
		/**
		 * dn is the ASCII key used in graph and folder names; name is the display label; s_values
		 * holds the title strings that count as this group. The order of the title groups sets
		 * both the row order of tables and the 1-based folder numbers used by makeDivPersonName.
		 */
		String dn;
		MLText name;
		HashSet<String> s_values;
		MultiValues(String d, MLText n, HashSet<String> v) { dn = d; name = n; s_values = v; }
	}
	//
	static List<MultiValues> l_WellknownTitles = new ArrayList<>(Arrays.asList(new MultiValues[] {
		new MultiValues("Professor", new MLText("教授", "Professor"), new HashSet<String>(Arrays.asList("教授", "特任教授"))),
		new MultiValues("AssociateProfessor1", new MLText("准教授", "Associate Professor 1"), new HashSet<String>(Arrays.asList("准教授", "特任准教授"))),
		new MultiValues("AssociateProfessor2", new MLText("講師", "Associate Professor 2"), new HashSet<String>(Arrays.asList("講師", "特任講師"))),
		new MultiValues("AssistantProfessor", new MLText("助教", "Assistant Professor"), new HashSet<String>(Arrays.asList("助教", "特任助教"))),
	}));
	//
	static final EdbDoc.Container img_folder = EdbDoc.createImage("/icons/folder.png", HTML.Attr.v_alt("[DIR]"), HTML.Style.Display_inline,
			new HTML.Style("vertical-align", "bottom"), HTML.Style.Border_none, new HTML.Style("height", "12pt"),
			new HTML.Style("margin", "0px"));
	//
	static void printIndex(Mgr mgr, File file) {
		// Writes the table of contents: a mode-dependent title, a notice box while not FIXED, and
		// a definition list of links to the other pages. Outside IAMS the list also holds a
		// per-organization table with a total row. In IAMS mode the organization reports are
		// synthesized here and a summary table and spreadsheet are added.
		try(PrintStream otxt = new PrintStream(new FileOutputStream(file), true, "UTF-8")) {
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, otxt));
			ep.clearEOI();
			String title;
			switch(ESCommon.processingMode) {
				case IAMS: title = "先端酵素学研究所 指標 (" + mgr.year + "年度データ)"; break;
				case EKPI: title = "教員業績報告，教員E-KPI (" + mgr.year + "年度データ)"; break;
				default: title = "教員業績報告 (" + mgr.year + "年度データ) 提出状況"; break;
			}
			// The date suffix marks the page as an interim state while not FIXED.
			if(!FIXED) title += " --- " + mgr.presentDate;
			EvalSheet.printHTMLHeader(ep, title, "css/common.css");
			if(!FIXED)
				ep.print(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_cautionBox, EdbDoc.TextSize.p90)
					.add(EdbDoc.createParagraph("本頁（および以下の頁）は現在製作中および検証中です．記述中の不備等がありましたら，お知らせ下さい．"),
						EdbDoc.createParagraph("本頁以下の頁は不定期の更新です．")
						.add(new HTML.Tag("strong").addText("報告結果が即時反映されるものではありませんのでご注意下さい．"))));
			ep.print(EdbDoc.createHeading(2, "目次"));
			EdbDoc.Container dl = EdbDoc.createListing(EdbDoc.ListingType.Definition);
			//
			if(ESCommon.processingMode == ESCommon.ProcessingMode.IAMS) {
				// IAMS mode links only its own submitted and distribution pages; the other modes
				// link the report pages and, in EKPI, also the E-KPI pages.
				dl.add(EdbDoc.createDefinitionTerm("○ ").add(new EdbDoc.Text("先端酵素学研究所 指標 抽出状況").linkTo(HTMLPage_IAMS_Submitted)).addText("（業績報告書の確認）"));
				dl.add(EdbDoc.createDefinitionDescription().addText("各教員の教員業績評価のデータ有無状況の確認ができます．"));
				dl.add(EdbDoc.createDefinitionTerm("○ ").add(new EdbDoc.Text("先端酵素学研究所 指標 ポイント分布").linkTo(HTMLPage_IAMS_Distribution)));
				dl.add(EdbDoc.createDefinitionDescription().addText("指標のポイントの分布状況（全体及び職階別）をグラフで表示しています．"));
			} else {
				dl.add(EdbDoc.createDefinitionTerm("○ ").add(new EdbDoc.Text("教員業績報告書 提出状況").linkTo(HTMLPage_EvalSheet_Submitted)).addText("（業績報告書の確認）"));
				dl.add(EdbDoc.createDefinitionDescription().addText("部局等毎の業績報告の状況です．"));
				dl.add(EdbDoc.createDefinitionDescription().addText("各教員の報告された業績の確認ができます．"));
				dl.add(EdbDoc.createDefinitionTerm("○ ").add(new EdbDoc.Text("教員業績報告書 ポイント分布").linkTo(HTMLPage_EvalSheet_Distribution)));
				dl.add(EdbDoc.createDefinitionDescription().addText("各評価分野毎のポイントの分布状況（全体及び職階別）をグラフで表示しています．"));
				dl.add(EdbDoc.createDefinitionDescription().addText("業績報告シートのポイント値を自己分析する際に参照して下さい．"));
				switch (ESCommon.processingMode) {
					case EKPI:
						dl.add(EdbDoc.createDefinitionTerm("○ ").add(new EdbDoc.Text("教員E-KPI 算出結果").linkTo(HTMLPage_Ekpi_Submitted)).addText("（教員E-KPIの確認）"));
						dl.add(EdbDoc.createDefinitionDescription().addText("教員業績報告を元に教員E-KPIを算出した結果です．"));
						dl.add(EdbDoc.createDefinitionDescription().addText("各教員の算出結果の確認ができます．"));
						dl.add(EdbDoc.createDefinitionTerm("○ ").add(new EdbDoc.Text("教員E-KPI ポイント分布").linkTo(HTMLPage_Ekpi_Distribution)));
						dl.add(EdbDoc.createDefinitionDescription().addText("教員E-KPIポイントの分布状況（全体及び職階別）をグラフで表示しています．"));
						dl.add(EdbDoc.createDefinitionDescription().addText("ポイント値を自己分析する際に参照して下さい．"));
						break;
					default:
						break;
				}
			}
			//
			switch(ESCommon.processingMode) {
				// The administrator-only summary link is omitted in IAMS. EKPI links both the
				// report summary and the E-KPI summary.
				case IAMS:
					break;
				case EKPI:
					dl.add(EdbDoc.createDefinitionTerm()
						.add(new EdbDoc.Text("○ 集計表 （"), new EdbDoc.Text("教員業績報告").linkTo("summary/summary.html"),
							new EdbDoc.Text("，"), new EdbDoc.Text("教員E-KPI").linkTo("summary/summary-ekpi.html"),
							new EdbDoc.Text("）"), new EdbDoc.Text("（非公表）").fgc("red"), img_folder.linkTo("summary")));
					dl.add(EdbDoc.createDefinitionDescription().addText("本ページの閲覧は管理者のみに制限されています．"));
					break;
				default:
					dl.add(EdbDoc.createDefinitionTerm("○ ")
						.add(new EdbDoc.Text("集計表").linkTo("summary/summary.html"), EdbDoc.Text.Space, new EdbDoc.Text("（非公表）").fgc("red"),
							img_folder.linkTo("summary")));
					dl.add(EdbDoc.createDefinitionDescription().addText("本ページの閲覧は管理者のみに制限されています．"));
					break;
			}
			//
			EdbDoc.Container tr = EdbDoc.createTableRow();
			// The header has one more column in EKPI mode, matching the E-KPI link cell that the
			// rows below add only in EKPI mode.
			switch(ESCommon.processingMode) {
				case IAMS:
					for(String s : new String[] { "部局等", "集計表", "提出数", "提出率", "フォルダ", "閲覧" })
						tr.add(EdbDoc.createCell(s));
					break;
				case EKPI:
					for(String s : new String[] { "部局等", "集計表", "提出数", "提出率", "E-KPI", "フォルダ", "閲覧" })
						tr.add(EdbDoc.createCell(s));
					break;
				default:
					for(String s : new String[] { "部局等", "集計表", "提出数", "提出率", "フォルダ", "閲覧" })
						tr.add(EdbDoc.createCell(s));
					break;
			}
			EdbDoc.Content thead = tr.enclosedBy(EdbDoc.CT.TableHead);
			EdbDoc.Container tbody = EdbDoc.createTableBody();
			for(ESOrganization o : mgr.l_organizations) {
				tr = EdbDoc.createTableRow();
				tr.add(EdbDoc.createCell(new HTML.Style("font-weight", "bold"))
					.addText(o.getName()));
				// The organization summary link always uses the evalsheet division name, whatever
				// the mode; EKPI adds its E-KPI link in a separate cell.
				tr.add(EdbDoc.createCell(EdbDoc.Attribute.NoWrap)
					.add(new EdbDoc.Text("集計表")
						.linkTo(DIVDir + "/" + o.dir + "/" + EvalSheet_DIVSummary + ".html")));
				EdbDoc.Container td = EdbDoc.createCell(EdbDoc.TextAlign.Right);
				// The count and rate cells stay empty for organizations with no counted persons,
				// which avoids dividing by zero. Example: 9 submitted of 12 counted shows 9 and
				// 75.0%.
				if(o.npersons > 0)
					td.addText("" + o.submitted);
				tr.add(td);
				td = EdbDoc.createCell(EdbDoc.TextAlign.Right);
				if(o.npersons > 0)
					td.add(new EdbDoc.RealText(1, (double)o.submitted/o.npersons*100.0)).addText("%");
				tr.add(td);
				switch (ESCommon.processingMode) {
					case EKPI:
						tr.add(EdbDoc.createCell(EdbDoc.Attribute.NoWrap)
							.add(new EdbDoc.Text("E-KPI")
								.linkTo(DIVDir + "/" + o.dir + "/" + Ekpi_DIVSummary + ".html")));
						break;
					default:
						break;
				}
				tr.add(EdbDoc.createCell(EdbDoc.Attribute.NoWrap)
					.add(new EdbDoc.Container()
						.add(img_folder, HTML.RawText.NBSpace, new EdbDoc.Text(DIVDir + "/" + o.dir + "/"))
						.linkTo(DIVDir + "/" + o.dir + "/")));
				tr.add(EdbDoc.createCell(EdbDoc.TextSize.p90).addText(set2csv(o.s_chargers, ", ")));
				tbody.add(tr);
			}
			// The total row uses the run-wide counters and links to the mode's summary page,
			// relative to outDir where this page lives.
			tr = EdbDoc.createTableRow();
			tr.add(EdbDoc.createCell(EdbDoc.CellType.Header).addText("合計"));
			tr.add(EdbDoc.createCell().add(new EdbDoc.Text("集計表").linkTo(mgr.page_summary+".html")));
			tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).addText("" + mgr.submitted));
			tr.add(EdbDoc.createCell(EdbDoc.TextAlign.Right).add(new EdbDoc.RealText(1, (double)mgr.submitted/mgr.npersons*100.0)).addText("%"));
			switch (ESCommon.processingMode) {
				case EKPI:
					tr.add(EdbDoc.createCell().add(new EdbDoc.Text("E-KPI").linkTo(Page_Ekpi_Summary + ".html")));
					break;
				default:
					break;
			}
			tr.add(EdbDoc.createCell()
				.add(new EdbDoc.Container()
					.add(img_folder, HTML.RawText.NBSpace, new EdbDoc.Text("summary/"))
					.linkTo("summary/")));
			tr.add(EdbDoc.createCell(EdbDoc.Text.Blank));
			tbody.add(tr);
			//
			switch(ESCommon.processingMode) {
				// The organization table is placed in the list in every mode except IAMS.
				case IAMS:
					break;
				default:
					dl.add(EdbDoc.createDefinitionDescription()
						.add(EdbDoc.createTable(EdbDoc.TextSize.p80, new HTML.Style("line-height", "100%"), HTML.Style.Display_inline)
							.add(thead, tbody)));
					break;
			}
			//
			switch(ESCommon.processingMode) {
				case IAMS:
					try {
						for(IAMS.Organization o : IAMS.s_organizations)
							o.synthesizeReport(mgr);
						// The barrier makes whatever synthesizeReport queued on mgr finish before
						// the summary table is built from the organizations.
						mgr.waitForWorkers();
						// The path is relative, so the page link "iams-summary.xlsx" resolves next
						// to this page, while the spreadsheet itself is saved under outDir below.
						File iams_uss_file = new File("iams-summary");
						dl.add(EdbDoc.createDefinitionTerm("○ ")
							.addText("先端酵素学研究所 指標 集計")
							.add(EdbDoc.Text.Space, new EdbDoc.Text("（"), new EdbDoc.Text("Excel").linkTo(iams_uss_file + ".xlsx"), new EdbDoc.Text("）")));
						EdbDoc.Container iams_summary = IAMS.createSummaryTable(mgr);
						dl.add(EdbDoc.createDefinitionDescription().add(iams_summary));
						dl.add(EdbDoc.createDefinitionDescription().add(IAMS.createSummaryDescription(mgr)));
						// The same summary table is printed into a separate spreadsheet document.
						// Its saver joins mgr.ussSavers, so main waits for it before exiting.
						EdbPrint iams_uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
						iams_uss.printStart("先端酵素学研究所 指標");
						iams_uss.print(iams_summary);
						iams_uss.printEnd();
						mgr.ussSavers.addAll(((EdbDocUSS)iams_uss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(mgr.outDir, iams_uss_file.toString()), 0x40, false));
					} catch(IOException ex) {
						System.err.println(ex);
					}
					break;
				default:
					break;
			}
			//
			ep.print(new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents).add(dl));
			EvalSheet.printHTMLTailer(ep);
		} catch (FileNotFoundException | UnsupportedEncodingException ex) {
			System.err.println(ex);
		}
	}
	//
	static EdbDoc.Content createLinktoSummary(Mgr mgr, File dir, String name) {
		// The folder image is duplicated before alignment is added, so the shared img_folder stays
		// unchanged for other pages.
		EdbDoc.Content img = img_folder.duplicate().add(EdbDoc.TextAlign.Middle);
		EdbDoc.Content na = new EdbDoc.Text(name);
		// With a directory, the icon links to the folder and the name links to the report page
		// inside it. Example: dir data/u1 in default mode gives data/u1/ and
		// data/u1/evalsheet.html. A null dir yields unlinked text for persons without a report.
		if(dir != null) {
			img = img.linkTo(dir+"/");
			na = na.linkTo(dir + "/" + mgr.basename + ".html");
		}
		return new EdbDoc.Container(img, HTML.RawText.Space, na);
	}
	//
	static EdbDoc.Content createLinktoDivSummary(File file, String name) {
		EdbDoc.Content img = EdbDoc.createImage("/icons/type73-pdf.png",
				HTML.Attr.v_alt("[PDF]"), HTML.Style.Display_inline,
				EdbDoc.TextAlign.Middle, HTML.Style.Border_none, HTML.Style.v_height("12px"),
				new HTML.Style("margin", "0px"));
		EdbDoc.Content na = new EdbDoc.Text(name);
		if(file != null) {
			img = img.linkTo(file + ".pdf");
			if(divSummaryLinkToPDF)
				na = na.linkTo(file + ".pdf");
			else
				na = na.linkTo(file + ".html");
		}
		return new EdbDoc.Container(img, HTML.RawText.Space, na);
	}
	//
	static class DummyPageMaker {
		/**
		 * Path relative to outDir, such as data/<uid>.
		 */
		File dir;
		DummyPageMaker(File d) { dir = d; }
		/**
		 * Creates the directory as needed and writes a "no report" page. An existing page is left
		 * untouched, so a report already written there is never replaced. The stylesheet path
		 * "../../" fits the two-level data/<uid> depth.
		 */
		void make(Mgr mgr) {
			File oDir = new File(mgr.outDir, dir.toString());
			if(!oDir.exists())
				oDir.mkdirs();
			File oFile = new File(oDir, mgr.basename + ".html");
			if(oFile.exists())
				return;
			try(PrintStream otxt = new PrintStream(new FileOutputStream(oFile), true, "UTF-8")) {
				EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, otxt));
				ep.clearEOI();
				String title = "業績報告なし";
				EvalSheet.printHTMLHeader(ep, title, "../../css/common.css");
				ep.print(EdbDoc.createParagraph("業績報告されていません．").enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
				EvalSheet.printHTMLTailer(ep);
			} catch (FileNotFoundException | UnsupportedEncodingException ex) {
				System.err.println(ex);
			}
		}
	}
	//
	static EdbDoc.Content createSubmitted_org(Mgr mgr, EdbPrint ep, List<ESPerson> l_persons) {
		// The list is copied because matched persons are removed from it, leaving the remainder
		// for the "others" row.
		l_persons = new ArrayList<>(l_persons);
		EdbDoc.Container table = EdbDoc.createTable(new HTML.Attr("border", "1"), HTML.Style.Width_p100, new HTML.Attr("cellspacing", "0"),
				EdbDoc.TextSize.p90);
		// One table row per title group: its cell lists persons whose title is in the group and
		// whose tobeDisplayed is true. A group with no such person adds no row.
		for(MultiValues tn : l_WellknownTitles) {
			int num = 0;
			EdbDoc.Container tr = EdbDoc.createTableRow()
				.add(EdbDoc.createCell(EdbDoc.CellType.Header, HTML.Attr.v_width("1"))
				.addText(tn.name));
			EdbDoc.Container td = EdbDoc.createCell();
			// Iterating a TreeSet gives each group the natural order of ESPerson and allows
			// removal from the list during the loop.
			for(ESPerson p : new TreeSet<>(l_persons)) {
				if(!(tn.s_values.contains(p.title) && p.tobeDisplayed()))
					continue;
				l_persons.remove(p);
				// A separator and a line break come before every name except the first.
				if(num++ > 0)
					td.addText("，").add(EdbDoc.RawText.NewLine);
				td.add(createLinktoSummary(mgr, p.dir, p.summary != null ? p.summary.name : p.name).enclosedBy(EdbDoc.CT.Block, EdbDoc.Attribute.NoWrap));
			}
			if(num > 0)
				table.add(tr.add(td));
		}
		//
		int num = 0;
		// Remaining displayed persons of other titles form the final "others" row, again only when
		// at least one exists.
		EdbDoc.Container tr = EdbDoc.createTableRow()
			.add(EdbDoc.createCell(EdbDoc.CellType.Header, HTML.Attr.v_width("1"))
			.addText("その他"));
		EdbDoc.Container td = EdbDoc.createCell();
		for(ESPerson p : l_persons) {
			if(!p.tobeDisplayed())
				continue;
			if(num++ > 0)
				td.addText("，").add(EdbDoc.RawText.NewLine);
			td.add(createLinktoSummary(mgr, p.dir, p.summary != null ? p.summary.name : p.name).enclosedBy(EdbDoc.CT.Block, EdbDoc.Attribute.NoWrap));
		}
		if(num > 0)
			table.add(tr.add(td));
		//
		return table;
	}
	//
	static void printSubmitted(Mgr mgr, File file) {
		// Writes the submission-status page: explanatory boxes depending on mode and FIXED,
		// overall totals in default mode, one section per organization with counted members, and a
		// final "others" section.
		try(PrintStream otxt = new PrintStream(new FileOutputStream(file), true, "UTF-8")) {
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, otxt));
			ep.clearEOI();
			String title;
			switch(ESCommon.processingMode) {
				case IAMS: title = "先端酵素学研究所 指標 (" + mgr.year + "年度データ) 算出状況"; break;
				case EKPI: title = "教員E-KPI (" + mgr.year + "年度データ) 算出状況"; break;
				default: title = "教員業績報告 (" + mgr.year + "年度データ) 提出状況"; break;
			}
			if(!FIXED) title += " --- " + mgr.presentDate;
			EvalSheet.createEmptyEvalSheet(edb, mgr.year);
			EvalSheet.printHTMLHeader(ep, title, "css/common.css");
			// The expander script is placed on the page, defining the function that
			// createExpander's buttons call.
			ep.print(createExpanderScript());
			//
			int element_id = 0;
			EdbDoc.Container contents = new EdbDoc.Container();
			switch(ESCommon.processingMode) {
				case IAMS:
				case EKPI:
					break;
				default:
					contents.add(
							new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_infoBox, EdbDoc.TextSize.p90)
								.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
									.addText("以下では，提出対象の教員全員（業績評価対象外の教員も含まれる）のリストを表示しています．"))
								.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
									.addText("氏名のリンクを辿ることにより，提出済データ（HTML版）を確認することができます．（本人のみアクセス可能）"))
								.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
									.add(new EdbDoc.Text("（フォルダアイコン"), img_folder.duplicate().add(EdbDoc.TextAlign.Middle), new EdbDoc.Text("は元データファイル，PDF版，TeXファイル等を格納したフォルダにリンクしています）")))
							);
			if(!FIXED)
				contents.add(
					new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_infoBox, EdbDoc.TextSize.p90)
						.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
							.add(new EdbDoc.Text("現在，提出して頂いた報告書の(2)研究「② 論文・作品」の「SNIPの有る国際言語論文」について，SNIP値の検索漏れを補完する作業を行っています．"),
								new EdbDoc.Text("このため提出して頂いたときからポイント値が変化している場合が有りますので御留意下さい．（基本的にはポイント値が増加する変化です．）")
							))
						);
				contents.add(
						new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_cautionBox, EdbDoc.TextSize.p90)
						.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
								.add(new EdbDoc.Text("業績報告の有無にかかわらず全ての氏名にリンクを張ってあります．"),
									new EdbDoc.Text("業績報告が完了しているかどうかは，リンク先の内容を見て判断して下さい．")))
						.add(EdbDoc.createParagraph("処遇対象となった教員の業績報告書は公表される可能性があります．", HTML.Style.TextIndent_1em).fgc("#c00000"),
								EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
								.add(new EdbDoc.Text("「"),
									new EdbDoc.Text("サンプル大学教員業績評価・処遇制度の導入について")
										.linkTo("http://intranet.example/univ-only/jimukyoku/soumubu/jinjika/kyoin-gyouseki/gyoseki.htm"),
									new EdbDoc.Text("」に記載の留意点を再読の上，対象となる業績のみの記載となっているかをご確認願います．")).fgc("#c00000"),
								EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
									.addText("業績報告書において黄色（HTML版），赤色（PDF版）は，入力が不十分なためポイント化されていない箇所を示しています．全ての入力欄を埋めるか，不要なものは削除をお願いします．"),
								EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
									.add(new EdbDoc.Text("全教員に対する御自身のポイント値の相対位置は，"), new EdbDoc.Text("ポイント分布").linkTo(HTMLPage_EvalSheet_Distribution),
										new EdbDoc.Text("で確認することができます．"),
										new EdbDoc.Text("全体の分布から大きく外れている場合には，何らかの記入ミス（年，日，時間，金額等の間違い，業績の重複報告など）があるかも知れませんので確認をお願いします．")))
					);
			}
			// Recomputes the totals with the same tobeCounted rule main uses. Example: 45
			// submitted of 60 counted prints 45, 60 and 75% as a one-decimal percentage.
			int npersons = 0;
			int submitted = 0;
			for(ESPerson p : mgr.l_persons) {
				if(!p.tobeCounted())
					continue;
				++npersons;
				if(p.summary != null)
					++submitted;
			}
			switch(ESCommon.processingMode) {
				case IAMS:
				case EKPI:
					break;
				default:
					contents.add(
						new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
							.add(EdbDoc.createParagraph("提出者=" + submitted + "人/" + npersons + "; " + TextUtility.textFromReal3g(1, (double)submitted/npersons*100.0) + "%"))
					);
					break;
			}
			//
			ArrayList<ESPerson> l_remains = new ArrayList<>(mgr.l_persons);
			// l_remains starts as all persons and loses only the counted members of each
			// organization. Uncounted persons therefore end up in the "others" section, where
			// createSubmitted_org filters them by tobeDisplayed.
			for(ESOrganization on : mgr.l_organizations) {
				submitted = 0;
				npersons = 0;
				ArrayList<ESPerson> l_org_persons = new ArrayList<>();
				// Membership is tested by organization name, the same two-form match used in main,
				// rather than through o.l_persons.
				for(ESPerson p : mgr.l_persons) {
					if(!p.tobeCounted())
						continue;
					if(!(on.getName().equals(p.affiliation1)
							|| on.getName().equals(p.affiliation1 + "（" + p.affiliation2 + "）")))
						continue;
					l_org_persons.add(p);
					++npersons;
					if(p.summary != null)
						++submitted;
				}
				// Organizations with no counted members get no heading at all.
				if(npersons == 0)
					continue;
				switch(ESCommon.processingMode) {
					case IAMS:
					case EKPI:
						contents
							.add(EdbDoc.createHeading(2, on.getName()),
								new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
									.add(createSubmitted_org(mgr, ep, l_org_persons)));
						//
						break;
					default:
						contents
							.add(EdbDoc.createHeading(2, on.getName() + " (提出者=" + submitted + "人/" + npersons + "; " + TextUtility.textFromReal3g(1, (double)submitted/npersons*100.0) + "%)"),
								new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
									.add(createSubmitted_org(mgr, ep, l_org_persons)));
						//
						break;
				}
				l_remains.removeAll(l_org_persons); // remove organizational perons from remains.
			}
			contents.add(EdbDoc.createHeading(2, "その他"));
			EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
			if(l_remains.size() > 0)
				div.add(createSubmitted_org(mgr, ep, l_remains));
			// Summaries without any known person get their own table row of EID, name link, title
			// and affiliation. The link uses data/S<EID>, the directory EvalSheetSummaryMaker
			// chooses when it has no uid.
			if(mgr.m_other_eid2person.size() > 0) {
				EdbDoc.Container table = EdbDoc.createTable(new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"));
				for(EdbEID e : mgr.m_other_eid2person.keySet()) {
					ESCommon.Summary summary = mgr.m_other_eid2person.get(e);
					table.add(EdbDoc.createTableRow()
						.add(EdbDoc.createCell().addText(e.toString()),
							EdbDoc.BlankCell, EdbDoc.BlankCell,
							EdbDoc.createCell()
								.add(createLinktoSummary(mgr, new File("data/S" + e), summary.name)),
							EdbDoc.createCell().addText(summary.title),
							EdbDoc.createCell().addText(summary.affiliation)));
				}
				div.add(table);
			}
			ep.print(contents.add(div));
			EvalSheet.printHTMLTailer(ep);
		} catch (FileNotFoundException | UnsupportedEncodingException ex) {
			System.err.println(ex);
		}
	}
	//
	static EdbDoc.Content createDistribution_title(Mgr mgr, String gfn,
			int no,
			MLText title,
			List<ESCommon.ESC_Summary> l_summaries, double markvalue) {
		// Builds a 50-bin histogram of positive values for one category and writes it as a graph
		// file named by gfn. The returned content is only the heading.
		int STEPs = 50;
		//
		CatStat stat = new CatStat();
		for(ESCommon.ESC_Summary csummary : l_summaries)
			stat.addValue(csummary.getValue());
		//
		EdbDoc.Container contents = new EdbDoc.Container();
		contents.add(EdbDoc.createHeading(3, title));
		//
		double vmax = stat.v_max;
		// The rounded maximum sets the width of every bin. Example: vmax 1300 makes each bin 26
		// wide, so bin 0 covers [0, 26) and is labelled "<26".
		if(true) {
			// The axis maximum is rounded up to the first step above the data maximum, so that the
			// maximum falls in the last bins; for a maximum of 1234 or 1200, vmax becomes 1300.
			// Past the last step, vmax stays at the raw maximum.
			for(double v : new double[] { 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 1100, 1200, 1300, 1500, 1700, 2000, 2500,
					3000, 3500, 4000, 5000, 6000, 7000, 8000, 10000, 11000, 12000, 13000, 15000,
					17000, 20000, 25000, 30000, 35000, 40000, 50000, 60000, 70000, 80000, 10000 }) {
				if(v > vmax) {
					vmax = v;
					break;
				}
			}
		}
		//
		String[] points = new String[STEPs];
		// A non-negative markvalue adds a second series that holds the bin containing the person's
		// own value; callers pass -1.0 when no person is marked.
		GraphPlotter.Data[] lefts = new GraphPlotter.Data[markvalue>=0.0 ? 2 : 1];
		lefts[0] = new GraphPlotter.Data("#persons", STEPs);
		if(markvalue >= 0.0)
			lefts[1] = new GraphPlotter.Data("*", STEPs);
		int all_persons = 0;
		// Bins are half-open [v1, v2). Zero values are skipped and negative values fall in no bin,
		// so the counts cover only persons who scored.
		for(int s = 0; s < STEPs; ++s) {
			double v1 = vmax * s / STEPs;
			double v2 = vmax * (s + 1) / STEPs;
			points[s] = "<" + TextUtility.textFromReal3g(0, v2);
			// The label star is added whenever the mark lies in the bin, even for a mark of 0. The
			// count is moved into the second series only when the mark is positive.
			if(markvalue >= 0.0) {
				if(v1 <= markvalue && markvalue < v2)
					points[s] = "*" + points[s];
			}
			int persons = 0;
			for(ESCommon.ESC_Summary csummary : l_summaries) {
				double v = csummary.getValue();
				if(v == 0.0) continue;
				if(v1 <= v && v < v2)
					++persons;
			}
			if(markvalue >= 0.0) {
				// In the marked bin, the whole count moves to the "*" series and the first series
				// is 0 there, so the bar is drawn in the marker color.
				if(markvalue > 0.0 && v1 <= markvalue && markvalue < v2) {
					lefts[0].values[s] = 0.0;
					lefts[1].values[s] = persons;
				} else {
					lefts[0].values[s] = persons;
					lefts[1].values[s] = 0.0;
				}
				lefts[0].str[s] = "" + lefts[0].values[s];
				lefts[0].chk[s] = true;
				lefts[1].str[s] = "" + lefts[1].values[s];
				lefts[1].chk[s] = true;
			} else {
				lefts[0].values[s] = persons;
				lefts[0].str[s] = "" + lefts[0].values[s];
				lefts[0].chk[s] = true;
			}
			//
			all_persons += persons;
		}
		//
		GraphPlotter.Data[] rights = null;
		// The cumulative series is built only when at least one person was counted, so its
		// percentage never divides by zero.
		if(all_persons > 0) {
			rights = new GraphPlotter.Data[1];
			rights[0] = new GraphPlotter.Data("cumulative[%]", STEPs);
			int persons = 0;
			for(int s = 0; s < STEPs; ++s) {
				// Both series are added because the marked bin's count was moved to the second
				// one. Example: 40 counted persons with 4 in bin 0 and 6 in bin 1 give 10 and 25
				// percent.
				persons += lefts[0].values[s] + (markvalue >= 0.0 ? lefts[1].values[s] : 0.0);
				rights[0].values[s] = 100.0 * persons / all_persons;
				rights[0].str[s] = TextUtility.textFromReal(0, rights[0].values[s]);
				rights[0].chk[s] = true;
			}
		}
		//
		makePointGraphOne(mgr, gfn, no, title, points, new MLText("教員数", "Number of Persons"), lefts, new MLText("累積教員数［％］", "Cumulative Distribution [%]"), rights);
		//
		return contents;
	}
	//
	static EdbDoc.Content createDistribution_rank(Mgr mgr, String gfn,
			int no,
			MLText title,
			List<ESCommon.ESC_Summary> l_summaries, double markvalue) {
		// Draws one bar per person, sorted by descending value, and writes it as a graph file;
		// zero values are kept here, unlike in the histogram.
		ESCommon.ESC_Summary[] array = l_summaries.toArray(new ESCommon.ESC_Summary[0]);
		Arrays.sort(array, new Comparator<ESCommon.ESC_Summary>(){
			@Override
			public int compare(ESCommon.ESC_Summary s1, ESCommon.ESC_Summary s2) {
				// The comparator returns the sign of s2 − s1, which sorts descending without
				// truncating small differences to zero.
				double v = s2.getValue() - s1.getValue();
				if(v > 0)
					return 1;
				if(v < 0)
					return -1;
				return 0;
			}
		});
		//
		EdbDoc.Container contents = new EdbDoc.Container();
		contents.add(EdbDoc.createHeading(3, title));
		//
		int size = array.length;
		// Axis labels appear only at every 100th rank, such as "100" and "200", plus the star
		// label of the marked rank.
		String[] idx = new String[size];
		GraphPlotter.Data[] lefts = new GraphPlotter.Data[markvalue>=0.0 ? 2 : 1];
		lefts[0] = new GraphPlotter.Data("points", size);
		if(markvalue >= 0.0)
			lefts[1] = new GraphPlotter.Data("*", size);
		// pp holds the previous value and starts at Double.MAX_VALUE. Example: values 9, 7, 5 with
		// mark 6 first match at rank 3, labelled "*3".
		double pp = Double.MAX_VALUE;
		boolean marked = false;
		double maxvalue = 0.0;
		for(int s = 0; s < size; ++s) {
			double p = array[s].getValue();
			if(p > maxvalue) maxvalue = p;
			idx[s] = (s + 1) % 100 == 0 ? "" + (s + 1) : "";
			// The mark goes to the first bar not above markvalue, so the top value is marked at 1.
			boolean mark = !marked && markvalue >= 0.0 && pp >= markvalue && markvalue >= p;
			if(mark)
				idx[s] = "*" + (s + 1);
			//
			if(mark) {
				// The marked bar replaces the person's value with the running maximum. In
				// descending order that equals the top value, so the marker spans the full height.
				lefts[0].values[s] = 0.0;
				lefts[1].values[s] = maxvalue;
			} else {
				lefts[0].values[s] = p;
				lefts[1].values[s] = 0.0;
			}
			lefts[0].str[s] = "" + lefts[0].values[s];
			lefts[0].chk[s] = true;
			lefts[1].str[s] = "" + lefts[1].values[s];
			lefts[1].chk[s] = true;
			//
			if(mark) marked = true;
			pp = p;
		}
		GraphPlotter.Data[] rights = null;
		makePointGraphOne2(mgr, gfn, no, title, idx, new MLText("ポイント", "Points"), lefts, new MLText("累積教員数［％］", "Cumulative Distribution [%]"), rights);
		return contents;
	}
	//
	static EdbDoc.Content createDistribution_rankAll(Mgr mgr, String gfn,
			MLText title,
			List<ESCommon.Summary> l_summaries, double markvalue, int ncat, EvalSheet template) {
		// Like createDistribution_rank, but over whole summaries, with one stacked series per
		// category. The callers pass the person count ncat and the template for the series names.
		ESCommon.Summary[] array = l_summaries.toArray(new ESCommon.Summary[0]);
		Arrays.sort(array, new Comparator<ESCommon.Summary>(){
			@Override
			public int compare(ESCommon.Summary s1, ESCommon.Summary s2) {
				double v = s2.getValue() - s1.getValue();
				if(v > 0)
					return 1;
				if(v < 0)
					return -1;
				return 0;
			}
		});
		//
		EdbDoc.Container contents = new EdbDoc.Container();
		contents.add(EdbDoc.createHeading(3, title));
		//
		int size = array.length;
		String[] idx = new String[size];
		// Series c takes its name from template category c, so the stacked order follows the
		// template's category order.
		GraphPlotter.Data[] lefts = new GraphPlotter.Data[ncat];
		for(int c = 0; c < lefts.length; ++c)
			lefts[c] = new GraphPlotter.Data(template.getCategories().get(c).getName().get(), size);
		double pp = Double.MAX_VALUE;
		boolean marked = false;
		double maxvalue = 0.0;
		for(int s = 0; s < size; ++s) {
			double p = array[s].getValue();
			if(p > maxvalue) maxvalue = p;
			idx[s] = (s + 1) % 100 == 0 ? "" + (s + 1) : "";
			boolean mark = !marked && markvalue >= 0.0 && pp >= markvalue && markvalue >= p;
			if(mark)
				idx[s] = "*" + (s + 1);
			//
			if(mark) {
				for(int c = 0; c < ncat; ++c) {
					// On the marked bar, series 5 alone carries the running maximum and every
					// other series is 0.
					lefts[c].values[s] = c == 5 ? maxvalue : 0.0;
					lefts[c].str[s] = "" + lefts[c].values[s];
					lefts[c].chk[s] = true;
				}
			} else {
				for(int c = 0; c < ncat; ++c) {
					lefts[c].values[s] = array[s].getCategory(c).getValue();
					lefts[c].str[s] = "" + lefts[c].values[s];
					lefts[c].chk[s] = true;
				}
			}
			//
			if(mark) marked = true;
			pp = p;
		}
		GraphPlotter.Data[] rights = null;
		makePointGraphOne2(mgr, gfn, 0, title, idx, new MLText("ポイント", "Points"), lefts, new MLText("累積教員数［％］", "Cumulative Distribution [%]"), rights);
		return contents;
	}
	//
	static EdbDoc.Content createEffortPercentile(Mgr mgr, String gfn,
			MLText title,
			ESCommon.Summary summary, EvalSheet template) {
		//
		int ncat = 0;
		// Counts the summable categories, one radar axis each; unused but summable categories
		// still get an axis.
		for(ESCategory cat : template.getCategories()) {
			if(!cat.isSummable())
				continue;
			++ncat;
		}
		MLText[] cnames = new MLText[ncat];
		double[] crank = new double[ncat];
		//
		int c = 0;
		// c counts summable categories only, which matches the keys printDistribution uses in
		// m_cat_csummaries.
		for(ESCategory cat : template.getCategories()) {
			if(!cat.isSummable())
				continue;
			crank[c] = 0.0;
			cnames[c] = cat.getName();
			int num = 0;
			double myValue = summary.getCategory(c).getValue();
			// A category absent from the map gets an empty summary and thus a rank of 0. The
			// percentile is the share of positive values at or below the person's own value.
			// Example: positives 2, 5, 8 and 10 with own value 8 give 3 of 4, so 75.
			for(ESCommon.ESC_Summary csum : mgr.m_cat_csummaries.getOrDefault(c, new CategorySummary(new ArrayList<>()))) {
				double v = csum.getValue();
				if(v <= 0.0)
					continue;
				++num;
				if(v <= myValue)
					crank[c] += 1;
			}
			// With no positive values the rank stays 0 instead of dividing by zero.
			if(num > 0)
				crank[c] *= 100.0/num;
			++c;
		}
		GraphPlotter.Data[] rvalues = new GraphPlotter.Data[1];
		rvalues[0] = new GraphPlotter.Data("", ncat);
		for(int x = 0; x < ncat; ++x) {
			rvalues[0].values[x] = crank[x];
			rvalues[0].str[x] = "" + rvalues[0].values[x];
			rvalues[0].chk[x] = true;
		}
		// Draws the radar chart into gfn; the returned container is empty.
		makeEffortGraphOne(mgr, gfn, title, cnames, rvalues);
		return new EdbDoc.Container();
	}
	//
	static EdbDoc.Content createEffortStandardScore(Mgr mgr, String gfn,
			MLText title,
			ESCommon.Summary summary, EvalSheet template) {
		//
		int ncat = 0;
		for(ESCategory cat : template.getCategories()) {
			if(!cat.isSummable())
				continue;
			++ncat;
		}
		MLText[] cnames = new MLText[ncat];
		double[] score = new double[ncat];
		//
		int c = 0;
		for(ESCategory cat : template.getCategories()) {
			if(!cat.isSummable())
				continue;
			score[c] = 0.0;
			cnames[c] = cat.getName();
			// Standard score of the person's value against the positive values of the category.
			// Example: average 20, standard deviation 5 and own value 30 give 10×(30−20)/5+50 =
			// 70.
			double myValue = summary.getCategory(c).getValue();
			// A zero or negative own value keeps the score at 0, as does a category with no
			// positive values.
			if(myValue > 0) {
				CategorySummary cs = mgr.m_cat_csummaries.getOrDefault(c, new CategorySummary(new ArrayList<>()));
				int num = cs.getNumber_NZ();
				if(num > 0) {
					double ave = cs.getAverage_NZ();
					double sd = cs.getStandardDeviation_NZ();
					// When all positive values are equal, the standard deviation is 0 and the
					// score is fixed at 50.
					if(sd > 0)
						score[c] = 10.0 * (myValue - ave) / sd + 50.0;
					else
						score[c] = 50.0;
				}
			}
			// Scores are clipped to [0, 100] to fit the radar chart's fixed y range.
			if(score[c] < 0.0) score[c] = 0.0;
			if(score[c] > 100.0) score[c] = 100.0;
			++c;
		}
		GraphPlotter.Data[] rvalues = new GraphPlotter.Data[1];
		rvalues[0] = new GraphPlotter.Data("", ncat);
		for(int x = 0; x < ncat; ++x) {
			rvalues[0].values[x] = score[x];
			rvalues[0].str[x] = "" + rvalues[0].values[x];
			rvalues[0].chk[x] = true;
		}
		makeEffortGraphOne(mgr, gfn, title, cnames, rvalues);
		return new EdbDoc.Container();
	}
	//
	static void printDistribution(Mgr mgr, File file) {
		// Writes the point distribution page. For each summable, used category it records the
		// category summaries in m_cat_csummaries, draws an overall histogram, and draws one
		// histogram per title group, each image linking to its PNG in the graph directory.
		try(PrintStream otxt = new PrintStream(new FileOutputStream(file), true, "UTF-8")) {
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, otxt));
			ep.clearEOI();
			String title;
			switch(ESCommon.processingMode) {
				case IAMS: title = "先端酵素学研究所 指標 (" + mgr.year + "年度データ) ポイント分布"; break;
				case EKPI: title = "教員E-KPI (" + mgr.year + "年度データ) ポイント分布"; break;
				default: title = "教員業績報告 (" + mgr.year + "年度データ) ポイント分布"; break;
			}
			if(!FIXED) title += " --- " + mgr.presentDate;
			EvalSheet template = EvalSheet.createEmptyEvalSheet(edb, mgr.year);
			EvalSheet.printHTMLHeader(ep, title, "css/common.css");
			EdbDoc.Container contents = new EdbDoc.Container();
			//
			switch(ESCommon.processingMode) {
				case IAMS:
					contents.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
						.add(new EdbDoc.Text("業績報告書を元に先端酵素学研究所 指標のポイントの度数分布を示します．"))
						.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_infoBox, EdbDoc.TextSize.p90));
					break;
				case EKPI:
					contents.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
						.add(new EdbDoc.Text("業績報告書を元に算出した各分野の教員E-KPIのポイントの度数分布を示します．"))
						.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_infoBox, EdbDoc.TextSize.p90));
					break;
				default:
					contents.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
						.add(new EdbDoc.Text("提出された業績報告に関する各分野のポイントの度数分布を示します．"))
						.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_infoBox, EdbDoc.TextSize.p90));
					break;
			}
			if(!FIXED)
				contents.add(EdbDoc.createParagraph(HTML.Style.TextIndent_1em)
					.add(new EdbDoc.Text("本分布はあくまで中間的なものであり，最終的な分布傾向は変化する可能性があります．"))
					.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_cautionBox, EdbDoc.TextSize.p90));
			// This local STEPs is not read here; the bin count used is the one in
			// createDistribution_title.
			int STEPs = 50;
			//
			int ncat = 0;
			// ncat increases for every summable category, used or not, so the map keys line up
			// with the summable index used in the graph workers.
			for(ESCategory cat : template.getCategories()) {
				if(!cat.isSummable())
					continue;
				if(cat.toBeUsed()) {
					contents.add(EdbDoc.createHeading(2, cat.getName() + "---（ポイント＝０を除く）"));
					//
					EdbDoc.Container div = new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents);
					String fncat = mgr.basename + "-" + cat.getNameForFile();
					// Only displayed persons with a summary are included; their zero values stay
					// in the list but are ignored by CategorySummary and by the histogram.
					ArrayList<ESCommon.ESC_Summary> l_csummaries = new ArrayList<>();
					for(ESPerson p : mgr.l_persons)
						if(p.summary != null && p.tobeDisplayed())
							l_csummaries.add(p.summary.getCategory(ncat));
					// The entry is stored before the graphs are drawn; later graph workers read
					// it, so this page must be printed before the graph phase.
					mgr.m_cat_csummaries.put(ncat, new CategorySummary(l_csummaries));
					// markvalue -1.0 draws the overall histogram without a marker. Its file goes
					// to outDir/graph/<basename>-<category file name>.
					div.add(createDistribution_title(mgr, new File(mgr.outDir, GraphDir + "/" + fncat).toString(), ncat, new MLText(cat.getName(), new MLText("--- 全体 （ポイント＝０を除く）---", "--- ALL (except for point=0) ---")), l_csummaries, -1.0));
					div.add(EdbDoc.createImage(GraphDir + "/" + fncat + ".png")
						.linkTo(GraphDir + "/" + fncat + ".png", HTML.Attr.Target_blank));
					//
					for(MultiValues tn : l_WellknownTitles) {
						// Clearing the reused list does not affect the map entry, because
						// CategorySummary copied the elements into itself.
						l_csummaries.clear();
						for(ESPerson p : mgr.l_persons)
							if(p.summary != null && p.tobeDisplayed() && tn.s_values.contains(p.title))
								l_csummaries.add(p.summary.getCategory(ncat));
						div.add(createDistribution_title(mgr, new File(mgr.outDir, GraphDir + "/" + fncat + "-" + tn.dn).toString(), ncat, new MLText(cat.getName(), new MLText("--- "), tn.name, new MLText(" （ポイント＝０を除く）---", " (except for point=0) ---")), l_csummaries, -1.0));
						div.add(EdbDoc.createImage(GraphDir + "/" + fncat + "-" + tn.dn + ".png")
							.linkTo(GraphDir + "/" + fncat + "-" + tn.dn + ".png", HTML.Attr.Target_blank));
					}
					contents.add(div);
				}
				++ncat;
			}
			ep.print(contents);
			EvalSheet.printHTMLTailer(ep);
		} catch (FileNotFoundException | UnsupportedEncodingException ex) {
			System.err.println(ex);
		}
	}
	//
	static String set2csv(Set<? extends Object> set, String delim) {
		// Joins the elements' text with delim in the set's iteration order.
		StringBuilder sb = new StringBuilder();
		for(Object o : set) {
			if(TextUtility.textIsValid(sb))
				sb.append(delim);
			sb.append(o.toString());
		}
		return sb.toString();
	}
	//
	static EdbDoc.Container createPersonPrefix(Mgr mgr, ESPerson p, boolean inDivision, String relToTop) {
		// Builds the leading 12 cells shared by summary and all-works rows: EIDs, AIT ids,
		// personal number, name, year, age group, three affiliation fields, title, state, and a
		// submission flag. Both branches produce 12 cells, so columns line up with the first 12
		// header columns.
		EdbDoc.Container container = new EdbDoc.Container();
		//
		EdbDoc.Container td = EdbDoc.createCell();
		// delim is empty only before the first EID, so the separator and line break come before
		// every later EID.
		String delim = "";
		String linkURL = null;
		// While not FIXED, only the first EID links to the person's storage folder, since linkURL
		// is cleared after use. When FIXED, every EID links to the database browse page.
		if(!FIXED)
			linkURL = "https://storage.example/s/150-IR/教員業績/data/" + p.getEDBUID() + "/";
		for(EdbEID e : p.s_eid) {
			if(TextUtility.textIsValid(delim)) {
				td.add(new EdbDocUSS.Text(delim));
				td.add(HTML.Text.NewLine);
			}
			delim = ",";
			//
			EdbDoc.Content con = new EdbDoc.Text("" + e);
			if(!FIXED) {
				if(TextUtility.textIsValid(linkURL))
					con = con.linkTo(linkURL, HTML.Attr.Target_blank);
				linkURL = null;
			} else
				con = con.linkTo("https://db.example/cgi-bin/edb_browse?EID=" + e, HTML.Attr.Target_blank);
			td.add(con);
		}
		container.add(td);
		container.add(EdbDoc.createCell(set2csv(p.s_aituid, ",")));
		container.add(EdbDoc.createCell(p.pin));
		// A person with a summary gets the linked name and the mode's age group. One without a
		// summary gets an unlinked name and blank cells in the age group and flag positions.
		if(p.summary != null) {
			ESCommon.Summary summary = p.summary;
			String bgc = "white";
			switch(ESCommon.processingMode) {
				case IAMS:
				case EKPI:
					bgc = "white";
					break;
				default:
					// Only the default mode colours younger staff rows green; EKPI and IAMS keep
					// white.
					bgc = summary.age == ESCommon.ESAge.YOUTH ? "#c0ffc0" : "white";
					break;
			}
			EdbDoc.Content con = null;
			// In division pages the name links to the PDF beside the division copy. Example:
			// relToTop "../../" and nameInDiv division/d/1-Professor/u give
			// "../../division/d/1-Professor/u-evalsheet.pdf".
			if(inDivision) {
				con = createLinktoDivSummary(new File(relToTop + p.nameInDiv + "-" + mgr.basename), summary.name);
			} else
				con = createLinktoSummary(mgr, new File(relToTop + p.dir), summary.name);
			container.add(EdbDoc.createCell(con).bgc(bgc));
			container.add(EdbDoc.createCell(new EdbDoc.IntegerText(mgr.year)));
			switch(ESCommon.processingMode) {
				case IAMS:
				case EKPI:
					container.add(EdbDoc.createCell("---", EdbDoc.TextAlign.Center).bgc(bgc));
					break;
				default:
					container.add(EdbDoc.createCell(summary.age == ESCommon.ESAge.YOUTH ? "若手" : "シニア", EdbDoc.TextAlign.Center).bgc(bgc));
					break;
			}
			container.add(EdbDoc.createCell(p.affiliation1));
			container.add(EdbDoc.createCell(p.affiliation2));
			container.add(EdbDoc.createCell(p.affiliation3));
			container.add(EdbDoc.createCell(p.title));
			container.add(EdbDoc.createCell(p.state));
			container.add(EdbDoc.createCell("有", EdbDoc.TextAlign.Center));
		} else {
			container.add(createLinktoSummary(mgr, null, p.name).enclosedBy(EdbDoc.CT.Cell));
			container.add(EdbDoc.createCell(new EdbDoc.IntegerText(mgr.year)));
			container.add(EdbDoc.createCell(EdbDoc.Text.Blank));
			container.add(EdbDoc.createCell(p.affiliation1));
			container.add(EdbDoc.createCell(p.affiliation2));
			container.add(EdbDoc.createCell(p.affiliation3));
			container.add(EdbDoc.createCell(p.title));
			container.add(EdbDoc.createCell(p.state));
			container.add(EdbDoc.createCell(EdbDoc.Text.Blank));
		}
		//
		return container;
	}
	//
	static EdbDoc.Content createSummary_person(Mgr mgr, EvalSheet template, EdbPrint uss, ESPerson p, boolean inDivision, String relToTop, boolean printValue) {
		// Builds one table row: the person prefix, the SDG caption, the EKPI total cell in EKPI
		// mode, then for each summable, used category a category cell followed by one cell per
		// section. The column set matches the header printSummary builds.
		ESCommon.Summary summary = p.summary;
		//
		EdbDoc.Container tr = EdbDoc.createTableRow();
		// Persons without a summary get a pink row with exactly as many blank cells as a filled
		// row, so the columns stay aligned.
		if(summary == null)
			tr.bgc("#FFE0E0");
		if(summary != null) {
			tr.add(createPersonPrefix(mgr, p, inDivision, relToTop));
			tr.add(EdbDoc.createCell(summary.sdg.isValid() ? edb.getCaption(summary.sdg).getMainJapanese() : ""));
			switch(ESCommon.processingMode) {
				case EKPI:
					tr.add(createSummaryCell(null, summary, false, null, printValue));
					break;
				default:
					break;
			}
			// ncat counts every template category, summable or not, which matches how
			// makeCategoryStatistics indexes categoryStats.
			int ncat = 0;
			for(ESCategory cat : template.getCategories()) {
				if(cat.isSummable()) {
					if(cat.toBeUsed()) {
						ESCommon.ESC_Summary csum = summary.getCategory(ncat);
						// Only the category cell receives its CatStat, so only category totals can
						// be marked excellent.
						tr.add(createSummaryCell(null, csum, false, mgr.categoryStats[ncat], printValue));
						int nsec = 0;
						for(ESSection sec : cat.getSections()) {
							if(sec.toBeUsed()) {
								ESCommon.ESS_Summary ssum = csum.getSection(nsec);
								tr.add(createSummaryCell(null, ssum, true, null, printValue));
							} else
								tr.add(EdbDoc.BlankCell);
							++nsec;
						}
					}
				}
				++ncat;
			}
		} else {
			tr.add(createPersonPrefix(mgr, p, inDivision, relToTop));
			tr.add(EdbDoc.BlankCell);
			switch(ESCommon.processingMode) {
				case EKPI:
					tr.add(EdbDoc.createCell(EdbDoc.Text.Blank));
					break;
				default:
					break;
			}
			//
			for(ESCategory cat : template.getCategories()) {
				if(cat.isSummable()) {
					if(cat.toBeUsed()) {
						tr.add(EdbDoc.BlankCell);
						for(ESSection sec : cat.getSections()) {
							tr.add(EdbDoc.BlankCell);
						}
					}
				}
			}
		}
		if(uss != null)
			uss.print(tr);
		return tr;
	}
	//
	static EdbDoc.Content createAllWorks_person(Mgr mgr, EvalSheet template, EdbPrint uss, ESPerson p, boolean inDivision, String relToTop, boolean withDetail) {
		// Returns one row per reported work, with category ID, section ID, text, the A, B and C
		// values and the result. Three detail cells are appended when withDetail is set. Persons
		// without a summary yield null.
		ESCommon.Summary summary = p.summary;
		if(summary == null)
			return null;
		EdbDoc.Container container = new EdbDoc.Container();
		// ncat counts all template categories, matching the index used by summary.getCategory here
		// and in createSummary_person.
		int ncat = 0;
		for(ESCategory cat : template.getCategories()) {
			if(cat.isSummable()) {
				if(cat.toBeUsed()) {
					ESCommon.ESC_Summary csum = summary.getCategory(ncat);
					int nsec = 0;
					for(ESSection sec : cat.getSections()) {
						if(sec.toBeUsed()) {
							ESCommon.ESS_Summary ssum = csum.getSection(nsec);
							for(ESCommon.AWork work : ssum.l_works) {
								EdbDoc.Container tr = EdbDoc.createTableRow();
								tr.add(createPersonPrefix(mgr, p, inDivision, relToTop));
								tr.add(EdbDoc.createCell(cat.getID()));
								tr.add(EdbDoc.createCell(sec.getID()));
								tr.add(EdbDoc.createCell(work.v_text));
								tr.add(EdbDoc.createCell(new EdbDoc.RealText(work.v_a)));
								tr.add(EdbDoc.createCell(new EdbDoc.RealText(work.v_b)));
								tr.add(EdbDoc.createCell(new EdbDoc.RealText(work.v_c)));
								tr.add(EdbDoc.createCell(new EdbDoc.RealText(work.v_result)));
								if(withDetail) {
									tr.add(TextUtility.textIsValid(work.v_a_detail) ? EdbDoc.createCell(new EdbDoc.Text(work.v_a_detail)) : EdbDoc.BlankCell);
									tr.add(TextUtility.textIsValid(work.v_b_detail) ? EdbDoc.createCell(new EdbDoc.Text(work.v_b_detail)) : EdbDoc.BlankCell);
									tr.add(TextUtility.textIsValid(work.v_c_detail) ? EdbDoc.createCell(new EdbDoc.Text(work.v_c_detail)) : EdbDoc.BlankCell);
								}
								container.add(tr);
							}
						}
						++nsec;
					}
				}
			}
			++ncat;
		}
		return container;
	}
	//
	static ArrayList<EdbDoc.Content> createSummary_org(Mgr mgr, EvalSheet template, EdbPrint uss, List<ESPerson> l_persons, boolean inDivision, String relToTop, boolean printValue) {
		// Orders the rows by title group, then sorted within each group by the TreeSet; persons
		// whose title is in no group follow in the list order. Unlike createSubmitted_org, no
		// tobeDisplayed filter is applied.
		ArrayList<EdbDoc.Content> rows = new ArrayList<>();
		ArrayList<ESPerson> l_remains = new ArrayList<>(l_persons);
		for(MultiValues tn : l_WellknownTitles) {
			for(ESPerson p : new TreeSet<ESPerson>(l_persons)) {
				if(!tn.s_values.contains(p.title))
					continue;
				rows.add(createSummary_person(mgr, template, uss, p, inDivision, relToTop, printValue));
				l_remains.remove(p); // remove listed persons
			}
		}
		for(ESPerson p : l_remains)
			rows.add(createSummary_person(mgr, template, uss, p, inDivision, relToTop, printValue));
		return rows;
	}
	//
	static ArrayList<EdbDoc.Content> createAllWorks_org(Mgr mgr, EvalSheet template, EdbPrint uss, List<ESPerson> l_persons, boolean inDivision, String relToTop, boolean withDetail) {
		// Same ordering as createSummary_org, with each person contributing a block of work rows
		// rather than one row.
		ArrayList<EdbDoc.Content> rows = new ArrayList<>();
		ArrayList<ESPerson> l_remains = new ArrayList<>(l_persons);
		for(MultiValues tn : l_WellknownTitles) {
			for(ESPerson p : new TreeSet<ESPerson>(l_persons)) {
				if(!tn.s_values.contains(p.title))
					continue;
				rows.add(createAllWorks_person(mgr, template, uss, p, inDivision, relToTop, withDetail));
				l_remains.remove(p); // remove listed persons
			}
		}
		for(ESPerson p : l_remains)
			rows.add(createAllWorks_person(mgr, template, uss, p, inDivision, relToTop, withDetail));
		return rows;
	}
	//
	static void printSummary(Mgr mgr, String divName, File file, File uss_file, List<ESPerson> l_persons, String relToTop) {
		// Writes a summary page and a spreadsheet with the same two tables, values first and then
		// counts. Rows are grouped by organization in list order, followed by unmatched persons.
		// divName null marks the whole-population page; otherwise rows link to division PDFs.
		try(PrintStream otxt = new PrintStream(new FileOutputStream(file), true, "UTF-8")) {
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, otxt));
			ep.clearEOI();
			String title;
			switch(ESCommon.processingMode) {
				case IAMS: title = "先端酵素学研究所 指標 (" + mgr.year + "年度データ) 集計表" + (divName != null ? " --- " + divName : ""); break;
				case EKPI: title = "教員E-KPI (" + mgr.year + "年度データ) 集計表" + (divName != null ? " --- " + divName : ""); break;
				default: title = "教員業績報告 (" + mgr.year + "年度データ) 集計表" + (divName != null ? " --- " + divName : ""); break;
			}
			if(!FIXED) title += " --- " + mgr.presentDate;
			EvalSheet template = EvalSheet.createEmptyEvalSheet(edb, mgr.year);
			// A separate spreadsheet document collects both tables. It is saved next to the HTML
			// page under uss_file, whose base name the XLSX and CSV links use.
			EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
			EvalSheet.printHTMLHeader(ep, title, relToTop + "css/common.css");
			EdbDoc.Container contents = new EdbDoc.Container();
			// uss_file is the page path without ".html", so "name.xlsx" and "name.csv" resolve in
			// the same directory as the page.
			String name = uss_file.getName();
			contents.add(
					new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
					.add(new EdbDoc.Text("XLSX").linkTo(name + ".xlsx"),
							new EdbDoc.Text(" for Microsoft Excel").add(EdbDoc.TextShape.Italic, EdbDoc.TextSize.p90),
							new HTML.RawText("&nbsp;&nbsp;\n"),
							new EdbDoc.Text("CSV (UTF-8)").linkTo(name + ".csv"),
							new EdbDoc.Text(" for Apple Numbers").add(EdbDoc.TextShape.Italic, EdbDoc.TextSize.p90)));
			//
			String[] columns = new String[] { "EID", "AIT", "個人番号", "氏名", "対象年", "年齢", "所属", "担当", "係・講座", "職名", "対象外", "提出", "SDG" };
			uss.printStart("集計");
			// printValue true fills the cells with point values and false with item counts; both
			// tables share one header layout.
			for(boolean printValue : new boolean[] { true, false }) {
				String modeString;
				modeString = printValue ? "集計" : "件数";
				switch(ESCommon.processingMode) {
					case IAMS:
						contents.add(EdbDoc.createHeading(2, "先端酵素学研究所 指標 " + modeString));
						break;
					case EKPI:
						contents.add(EdbDoc.createHeading(2, "教員E-KPI " + modeString));
						break;
					default:
						contents.add(EdbDoc.createHeading(2, "教員業績報告" + modeString));
						break;
				}
				EdbDoc.Container tr = EdbDoc.createTableRow();
				for(String s : columns)
					tr.add(EdbDoc.createCell(s));
				switch(ESCommon.processingMode) {
					case EKPI:
						tr.add(EdbDoc.createCell("合計"));
						break;
					default:
						break;
				}

				// The header has one category cell plus one cell per section, labelled "<category
				// ID>-<section ID>", for every summable, used category, matching
				// createSummary_person.
				for(ESCategory cat : template.getCategories()) {
					if(!cat.isSummable() || !cat.toBeUsed())
						continue;
					tr.add(EdbDoc.createCell(cat.getName()));
					for(ESSection sec : cat.getSections())
						tr.add(EdbDoc.createCell(cat.getID() + "-" + sec.getID(), new HTML.Style("padding", "1px"), EdbDoc.TextSize.p90));
				}
				EdbDoc.Content thead = tr.enclosedBy(EdbDoc.CT.TableHead);
				EdbDoc.Container tbody = EdbDoc.createTableBody();
				//
				ArrayList<ESPerson> l_remains = new ArrayList<>(l_persons);
				// For a division page l_persons is that organization's list, so every other
				// organization contributes an empty group.
				for(ESOrganization on : mgr.l_organizations) {
					ArrayList<ESPerson> l_org_persons = new ArrayList<>();
					for(ESPerson p : l_persons) {
						if(!(on.getName().equals(p.affiliation1)
								|| on.getName().equals(p.affiliation1 + "（" + p.affiliation2 + "）")))
							continue;
						l_org_persons.add(p);
					}
					// The organization rows are passed with uss null, so the spreadsheet receives
					// only the whole table printed below.
					tbody.add(createSummary_org(mgr, template, null, l_org_persons, divName != null, relToTop, printValue));
					l_remains.removeAll(l_org_persons); // remove organizational perons from remains.
				}
				for(ESPerson p : l_remains)
					tbody.add(createSummary_person(mgr, template, null, p, divName != null, relToTop, printValue));
				//
				EdbDoc.Container table = EdbDoc.createTable(modeString, new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"),
					EdbDoc.TextSize.p70)
					.add(thead, tbody);
				if(uss != null) uss.print(table);
				contents.add(table.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
			}
			uss.printEnd();
			try {
				// Saved with the flag 0x45; the saver joins mgr.ussSavers, which main waits on
				// before exiting.
				mgr.ussSavers.addAll(((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 0x45, false));
			} catch(IOException ex) {
				System.err.println(ex);
			}
			// The SNIP launcher links appear only on the whole-population page, when no division
			// name is given.
			if(!TextUtility.textIsValid(divName))
					contents.add(
					new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
					.add(new EdbDoc.Container(EdbDoc.CT.UnorderedList)
						.add(new EdbDoc.Container(EdbDoc.CT.ListItem)
							.add(new EdbDoc.Text("「SNIPが有る国際言語論文」でSNIPが見つからなかったもの(summary/SNIP-exists.jnlp)").linkTo(relToTop + SNIPExists),
								EdbDoc.Text.Space, new EdbDoc.Text("for EdbClient").add(EdbDoc.TextShape.Italic)),
						new EdbDoc.Container(EdbDoc.CT.ListItem)
							.add(new EdbDoc.Text("「SNIPが無い国際言語論文」でSNIPが見つからなかったもの(summary/SNIP-not-exists.jnlp)").linkTo(relToTop + SNIPNotExists),
								EdbDoc.Text.Space, new EdbDoc.Text("for EdbClient").add(EdbDoc.TextShape.Italic)))));
			ep.print(contents);
			EvalSheet.printHTMLTailer(ep);
		} catch (FileNotFoundException | UnsupportedEncodingException ex) {
			System.err.println(ex);
		}
	}
	//
	static void printAllWorks(Mgr mgr, String divName, File file, File uss_file, List<ESPerson> l_persons, String relToTop, boolean withDetail) {
		// Writes one all-works table per call, as HTML plus a spreadsheet, with the same
		// organization grouping as printSummary. withDetail adds the three detail columns to both
		// the header and the rows.
		try(PrintStream otxt = new PrintStream(new FileOutputStream(file), true, "UTF-8")) {
			EdbPrint ep = EdbPrint.getInstance(edb, "STANDARD", EdbDoc.getInstance(edb, HTML.class, otxt));
			ep.clearEOI();
			String title;
			switch(ESCommon.processingMode) {
				case IAMS: title = "先端酵素学研究所 指標 (" + mgr.year + "年度データ) 全件データ" + (divName != null ? " --- " + divName : ""); break;
				case EKPI: title = "教員E-KPI (" + mgr.year + "年度データ) 全件データ" + (divName != null ? " --- " + divName : ""); break;
				default: title = "教員業績報告 (" + mgr.year + "年度データ) 全件データ" + (divName != null ? " --- " + divName : ""); break;
			}
			if(!FIXED) title += " --- " + mgr.presentDate;
			EvalSheet template = EvalSheet.createEmptyEvalSheet(edb, mgr.year);
			EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
			EvalSheet.printHTMLHeader(ep, title, relToTop + "css/common.css");
			EdbDoc.Container contents = new EdbDoc.Container();
			String name = uss_file.getName();
			contents.add(
					new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.Class_contents)
					.add(new EdbDoc.Text("XLSX").linkTo(name + ".xlsx"),
							new EdbDoc.Text(" for Microsoft Excel").add(EdbDoc.TextShape.Italic, EdbDoc.TextSize.p90),
							new HTML.RawText("&nbsp;&nbsp;\n"),
							new EdbDoc.Text("CSV (UTF-8)").linkTo(name + ".csv"),
							new EdbDoc.Text(" for Apple Numbers").add(EdbDoc.TextShape.Italic, EdbDoc.TextSize.p90)));
			//
			String[] columns = new String[] { "EID", "AIT", "個人番号", "氏名", "対象年", "年齢", "所属", "担当", "係・講座", "職名", "対象外", "提出", "Category", "Section", "Work", "A", "B", "C", "結果" };
			// These three headers match the three detail cells that createAllWorks_person adds
			// under withDetail.
			String[] detail_columns = new String[] { "詳細A", "詳細B", "詳細C" };
			uss.printStart("全件");
			String modeString;
			modeString = "全件";
			switch(ESCommon.processingMode) {
				case IAMS:
					contents.add(EdbDoc.createHeading(2, "先端酵素学研究所 指標 " + modeString));
					break;
				case EKPI:
					contents.add(EdbDoc.createHeading(2, "教員E-KPI " + modeString));
					break;
				default:
					contents.add(EdbDoc.createHeading(2, "教員業績報告" + modeString));
					break;
			}
			EdbDoc.Container tr = EdbDoc.createTableRow();
			for(String s : columns)
				tr.add(EdbDoc.createCell(s));
			if(withDetail) {
				for(String s : detail_columns)
					tr.add(EdbDoc.createCell(s));
			}
			EdbDoc.Content thead = tr.enclosedBy(EdbDoc.CT.TableHead);
			EdbDoc.Container tbody = EdbDoc.createTableBody();
			//
			ArrayList<ESPerson> l_remains = new ArrayList<>(l_persons);
			for(ESOrganization on : mgr.l_organizations) {
				ArrayList<ESPerson> l_org_persons = new ArrayList<>();
				for(ESPerson p : l_persons) {
					if(!(on.getName().equals(p.affiliation1)
							|| on.getName().equals(p.affiliation1 + "（" + p.affiliation2 + "）")))
						continue;
					l_org_persons.add(p);
				}
				tbody.add(createAllWorks_org(mgr, template, null, l_org_persons, divName != null, relToTop, withDetail));
				l_remains.removeAll(l_org_persons); // remove organizational perons from remains.
			}
			for(ESPerson p : l_remains)
				tbody.add(createAllWorks_person(mgr, template, null, p, divName != null, relToTop, withDetail));
			//
			EdbDoc.Container table = EdbDoc.createTable(modeString, new HTML.Attr("border", "1"), HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"),
				EdbDoc.TextSize.p70)
				.add(thead, tbody);
			if(uss != null) uss.print(table);
			contents.add(table.enclosedBy(EdbDoc.CT.Division, HTML.Attr.Class_contents));
			uss.printEnd();
			try {
				mgr.ussSavers.addAll(((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 0x45, false));
			} catch(IOException ex) {
				System.err.println(ex);
			}
			ep.print(contents);
			EvalSheet.printHTMLTailer(ep);
		} catch (FileNotFoundException | UnsupportedEncodingException ex) {
			System.err.println(ex);
		}
	}
	//
	static File makeDivPersonName(Mgr mgr, ESPerson p) {
		// Returns the division path of a person's files: division/<org dir>/<n>-<dn>/<uid>, where
		// n is the 1-based position of the person's title group. It returns null when the
		// affiliation is missing, no organization matches, or no uid exists.
		if(!TextUtility.textIsValid(p.affiliation1))
				return null;
		ESOrganization org = mgr.m_name2organization.get(p.affiliation1);
		if(org == null)
			org = mgr.m_name2organization.get(p.affiliation1 + "（" + p.affiliation2 + "）");
		if(org == null)
			return null;
		//
		String uid = p.getEDBUID();
		if(!TextUtility.textIsValid(uid))
			uid = p.getAITUID();
		if(!TextUtility.textIsValid(uid))
			return null;
		//
		String name = DIVDir + "/" + org.dir;
		// Example: a title in the second group gives division/d/2-AssociateProfessor1/u. A title
		// in no group leaves the uid directly under the organization directory.
		int no = 0;
		for(MultiValues tn : l_WellknownTitles) {
			++no;
			if(!tn.s_values.contains(p.title))
				continue;
			name = name + "/" + no + "-" + tn.dn;
		}
		// The result is relative to outDir; callers append "-<basename>" and an extension to it.
		name = name + "/" + uid;
		return new File(name);
	}
	//
	static class EvalSheetSummaryMaker {
		/**
		 * Works for either a person EID or an IAMS organization. In the organization case the
		 * organization's id replaces the EID in make.
		 */
		EdbEID eid = EdbEID.NULL;
		IAMS.Organization iams_org;
		EvalSheetSummaryMaker(EdbEID e) { eid = e; }
		EvalSheetSummaryMaker(IAMS.Organization o) { iams_org = o; }
		/**
		 * Resolves the person, adding unknown EIDs found in EDB to both person collections. It
		 * chooses the output directory, rewrites the diagnosis-importance entry, and saves the
		 * data as <basename>.utlf. It then reloads the data into an EvalSheet, prints HTML and
		 * LaTeX, and records the summary and the division path.
		 */
		void make(Mgr mgr) {
			File inFile = null;
			if(iams_org != null) {
				inFile = iams_org.file_utlf;
				eid = new EdbEID(iams_org.id);
			} else
				inFile = new File(mgr.inDir, eid + ".utlf");
			// The default directory data/S<EID> is kept only when no person or no uid is known.
			File odir = new File(Dir_Data + "/S" + eid);
			ESPerson p = mgr.m_eid2person.get(eid);
			if(p == null) {
				// A person found only in EDB is appended to l_persons and m_eid2person. Later
				// phases then treat that person like a listed one.
				EdbPerson person = edb.getPerson(eid);
				if(person != null) {
					String pin = "";
					// Takes the first valid personal number in the order getPIN returns.
					for(String pi : person.getPIN()) {
						pin = pi;
						if(TextUtility.textIsValid(pin))
							break;
					}
					p = ESPerson.createPerson(mgr, eid, pin, person.getName(), person.getNamePronounce());
					mgr.m_eid2person.put(eid, p);
					mgr.l_persons.add(p);
				}
			}
			if(p != null) {
				String uid = p.getEDBUID();
				if(!TextUtility.textIsValid(uid))
					uid = p.getAITUID();
				if(TextUtility.textIsValid(uid))
					odir = new File(Dir_Data + "/" + uid);
			}
			// IAMS organizations write into their division directory; persons write into their
			// data directory under outDir.
			File ooDir = null;
			if(iams_org != null)
				ooDir = new File(mgr.outDir, DIVDir + "/" + iams_org.dir);
			else
				ooDir = new File(mgr.outDir, odir.toString());
			ooDir.mkdirs();
			if(p != null)
				p.dir = odir;
			try {
				UTLF utlf = new UTLF(inFile);
				UDict dict = utlf.getContentDict();
				if(dict != null) {
					// The entry at "(6)"/"①-1" is always replaced. With a known importance it
					// holds one dictionary, for example A/VALUE 0.5 and B/SELECTION "1"; otherwise
					// it holds an empty array.
					dict.removeObject(new UPath("(6)", "①-1"));
					//
					double diagImp = -1.0;
						// A value already on the person takes precedence over the table keyed by
						// personal number.
						if(p != null && p.hasDiagnosisImportance())
							diagImp = p.getDiagnosisImportance();
						else {
							// fall back to the diagnosis importance table keyed by personal number
							EdbPerson person = edb.getPerson(eid);
							if(person  != null) {
								for(String pi : person.getPIN()) {
									if(ESPerson.m_diagnosisImportance.containsKey(pi)) {
											diagImp = ESPerson.m_diagnosisImportance.get(pi).doubleValue();
											break;
									}
								}
							}
						}
					UArray array = new UArray();
					if(diagImp >= 0) {
						UDict diDict = new UDict();
						diDict.addNodeObject(new UPath("A", "VALUE"), new UReal(diagImp));
						diDict.addNodeObject(new UPath("B", "SELECTION"), new UString("1"));
						array.addObject(diDict);
					}
					dict.putObject(new UPath("(6)", "①-1"), array);
				}
				// The file is saved even when it has no content dictionary, unchanged in that
				// case. Load or save errors are only printed.
				utlf.save(new File(ooDir, mgr.basename + ".utlf"));
			} catch (UTLFException | IOException ex) {
				System.err.println(ex);
			}
			//
			EvalSheet es = EvalSheet.createEmptyEvalSheet(edb, mgr.year);
			// The sheet is loaded from the saved copy, so the report reflects the rewritten
			// diagnosis-importance entry.
			es.dropLoad(new File(ooDir, mgr.basename + ".utlf"));
			// The stylesheet path "../../" fits both output locations, which are two directories
			// below outDir.
			es.printHTML(new File(ooDir, mgr.basename + ".html"), "../../css/common.css", true, mgr.basename);
			File texFile = new File(ooDir, mgr.basename + ".tex");
			// The LaTeX output for an IAMS organization carries its name and its researchers'
			// EIDs; person reports pass null for both.
			if(iams_org != null)
				es.printLaTeX(texFile, iams_org.getName(), iams_org.getResearchersEIDs());
			else
				es.printLaTeX(texFile, null, null);
			//
			ESCommon.Summary summary = es.getSummary();
			// The summary goes to the organization, to the person, or, without either, into
			// m_summaries under its own EID and into m_other_eid2person under the file's EID.
			if(iams_org != null)
				iams_org.summary = summary;
			else if(p != null) {
				mgr.m_summaries.put(p.eid, summary);
				p.summary = summary;
			}
			else {
				mgr.m_summaries.put(summary.eid, summary);
				mgr.m_other_eid2person.put(eid, summary);
			}
			if(p != null) {
				// Persons outside every organization get null and are skipped by the division
				// copies.
				p.nameInDiv = makeDivPersonName(mgr, p);
				if(p.nameInDiv != null) { // non-divisional members are not printed.
					File parent = new File(mgr.outDir, p.nameInDiv.toString()).getParentFile();
					if(!parent.exists())
						parent.mkdirs();
					// This branch runs only when divSummaryLinkToPDF is false; it writes an HTML
					// copy and copies the .tex and .utlf beside the division path.
					if(!divSummaryLinkToPDF) {
						String rel = "";
						// One "../" per slash climbs from the division file back to outDir.
						// Example: division/d/1-Professor/u has three slashes, giving
						// "../../../css/common.css".
						for(char c : p.nameInDiv.toString().toCharArray()) {
							if(c == '/')
								rel += "../";
						}
						es.printHTML(new File(mgr.outDir, p.nameInDiv + "-" + mgr.basename + ".html"), rel + "css/common.css", true, p.nameInDiv.getName() + "-" + mgr.basename);
						copyFile(new File(ooDir, mgr.basename + ".tex"), new File(mgr.outDir, p.nameInDiv + "-" + mgr.basename + ".tex"));
						copyFile(new File(ooDir, mgr.basename + ".utlf"), new File(mgr.outDir, p.nameInDiv + "-" + mgr.basename + ".utlf"));
					}
				}
			}
			// Closes the sheet once every output from it is written.
			es.edbWindowClose(true);
		}
	}
	//
	static class EvalSheetPostGraphMaker {
		/**
		 * Per person, it draws the marked category histogram and rank chart for every summable,
		 * used category, one all-category rank chart, and, outside IAMS, the two effort radar
		 * charts, all inside the person's output directory.
		 */
		EdbEID eid;
		EvalSheetPostGraphMaker(EdbEID e) { eid = e; }
		void make(Mgr mgr) {
			// Persons without a summary, a mapping or an existing directory get no graphs.
			ESCommon.Summary summary = mgr.m_summaries.get(eid);
			if(summary == null)
				return;
			ESPerson p = mgr.m_eid2person.get(eid);
			if(p == null)
				return;
			File ooDir = new File(mgr.outDir, p.dir.toString());
			if(!ooDir.exists())
				return;
			EvalSheet template = EvalSheet.createEmptyEvalSheet(edb, mgr.year);
			//
			int ncat = 0;
			// ncat counts summable categories only, so m_cat_csummaries.get(ncat) finds the entry
			// printDistribution stored for the same category.
			for(ESCategory cat : template.getCategories()) {
				if(!cat.isSummable())
					continue;
				if(cat.toBeUsed()) {
					String fncat = mgr.basename + "-" + cat.getNameForFile();
					ESCommon.ESC_Summary csummary = summary.getCategory(ncat);
					// The person's own category value is the marker, which stars their bin in the
					// histogram.
					createDistribution_title(mgr, new File(ooDir, fncat).toString(), ncat, new MLText(cat.getName(), new MLText("--- 全体 （ポイント＝０を除く）---", "--- ALL (except for point=0) ---")), mgr.m_cat_csummaries.get(ncat), csummary.getValue());
					//
					String fncat_rank = mgr.basename + "-" + cat.getNameForFile() + "-rank";
					csummary = summary.getCategory(ncat);
					createDistribution_rank(mgr, new File(ooDir, fncat_rank).toString(), ncat, new MLText(cat.getName(), new MLText("--- 全体 ---", "--- ALL ---")), mgr.m_cat_csummaries.get(ncat), csummary.getValue());
				}
				++ncat;
			}
			//
			String fncat_rank = mgr.basename + "-" + 0 + "-ALL-rank";
			// All summaries, including those of persons outside the list, make up the rank
			// population; after the loop ncat is the number of summable categories.
			createDistribution_rankAll(mgr, new File(ooDir, fncat_rank).toString(), new MLText("--- 全体 ---", "--- ALL ---"),
				new ArrayList<ESCommon.Summary>(mgr.m_summaries.values()), summary.getValue(), ncat, template);
			//
			if(ESCommon.processingMode != ESCommon.ProcessingMode.IAMS) {
				// Both effort charts are skipped in IAMS mode.
				createEffortPercentile(mgr, new File(ooDir, mgr.basename + "-" + "effort-percentile").toString(),
					new MLText(
						new MLText("ランク (Percentile)", "Effort Rank (Percentile)"),
						new MLText("--- 全体 （ポイント＝０を除く） ---", "--- ALL (except for point=0) ---")),
					summary, template);
				createEffortStandardScore(mgr, new File(ooDir, mgr.basename + "-" + "effort-standardscore").toString(),
					new MLText(
						new MLText("ランク（偏差値）", "Effort Rank (Standard Score)"),
						new MLText("--- 全体 （ポイント＝０を除く）---", "--- ALL (except for point=0) ---")),
					summary, template);
			}
		}
	}
	//
	static class EvalSheetPostPDFMaker {
		/**
		 * Runs the PDF script on the .tex written by the summary phase, either for a person's
		 * directory or for an IAMS organization's division directory.
		 */
		EdbEID eid;
		IAMS.Organization iams_org;
		EvalSheetPostPDFMaker(EdbEID e) { eid = e; }
		EvalSheetPostPDFMaker(IAMS.Organization o) { iams_org = o; }
		void make(Mgr mgr) {
			if(iams_org != null) {
				ESCommon.Summary summary = iams_org.summary;
				if(summary == null)
					return;
				File ooDir = new File(mgr.outDir, DIVDir + "/" + iams_org.dir);
				// For organizations the directory is created when missing; for persons a missing
				// directory ends the task.
				if(!ooDir.exists())
					ooDir.mkdir();
				makePDF(new File(ooDir, mgr.basename + ".tex"));
			} else {
				ESCommon.Summary summary = mgr.m_summaries.get(eid);
				if(summary == null)
					return;
				ESPerson p = mgr.m_eid2person.get(eid);
				if(p == null)
					return;
				File ooDir = new File(mgr.outDir, p.dir.toString());
				if(!ooDir.exists())
					return;
				makePDF(new File(ooDir, mgr.basename + ".tex"));
			}
		}
	}
	//
	static class EvalSheetPostFileCopy {
		/**
		 * Copies a person's PDFs, and their graph images when the division links point to HTML,
		 * into the division tree under the name nameInDiv + "-" + file name.
		 */
		EdbEID eid;
		EvalSheetPostFileCopy(EdbEID e) { eid = e; }
		void make(Mgr mgr) {
			// Same early exits as the graph worker: no summary, no mapping, or no directory.
			ESCommon.Summary summary = mgr.m_summaries.get(eid);
			if(summary == null)
				return;
			ESPerson p = mgr.m_eid2person.get(eid);
			if(p == null)
				return;
			File ooDir = new File(mgr.outDir, p.dir.toString());
			if(!ooDir.exists())
				return;
			//
			if(p.nameInDiv != null) {
				EvalSheet template = EvalSheet.createEmptyEvalSheet(edb, mgr.year);
				// PNG copies are made only when divSummaryLinkToPDF is false. Each copy needs the
				// source to exist and the division parent directory to be a directory.
				if(!divSummaryLinkToPDF) {
					//
					for(ESCategory cat : template.getCategories()) {
						if(!cat.isSummable())
							continue;
						if(!cat.toBeUsed())
							continue;
						String fn = mgr.basename + "-" + cat.getNameForFile();
						for(String ext : new String[] { "png" }) {
							File src = new File(ooDir, fn + "." + ext);
							File dst = new File(mgr.outDir, p.nameInDiv + "-" + fn + "." + ext);
							if(src.exists() && dst.getParentFile().isDirectory())
								copyFile(src, dst);
						}
						String fn_rank = mgr.basename + "-" + cat.getNameForFile() + "-rank";
						for(String ext : new String[] { "png" }) {
							File src = new File(ooDir, fn_rank + "." + ext);
							File dst = new File(mgr.outDir, p.nameInDiv + "-" + fn_rank + "." + ext);
							if(src.exists() && dst.getParentFile().isDirectory())
								copyFile(src, dst);
						}
					}
					String fn_rank = mgr.basename + "-" + 0 + "-ALL-rank";
					for(String ext : new String[] { "png" }) {
						File src = new File(ooDir, fn_rank + "." + ext);
						File dst = new File(mgr.outDir, p.nameInDiv + "-" + fn_rank + "." + ext);
						if(src.exists() && dst.getParentFile().isDirectory())
							copyFile(src, dst);
					}
					for(String gnn : new String[] { "effort-percentile", "effort-standardscore" }) {
						String fn_gnn = mgr.basename + "-" + gnn;
						for(String ext : new String[] { "png" }) {
							File src = new File(ooDir, fn_gnn + "." + ext);
							File dst = new File(mgr.outDir, p.nameInDiv + "-" + fn_gnn + "." + ext);
							if(src.exists() && dst.getParentFile().isDirectory())
								copyFile(src, dst);
						}
					}
				}
				// The main PDF is copied without checking; if it is missing, copyFile only prints
				// the error.
				copyFile(new File(ooDir, mgr.basename + ".pdf"), new File(mgr.outDir, p.nameInDiv + "-" + mgr.basename + ".pdf"));
				// Up to six per-category PDFs named <basename>-1.pdf to <basename>-6.pdf are
				// copied when present.
				for(int cat = 1; cat <= 6; ++cat) {
					File src = new File(ooDir, mgr.basename + "-" + cat + ".pdf");
					File dst = new File(mgr.outDir, p.nameInDiv + "-" + mgr.basename + "-" + cat + ".pdf");
					if(src.exists() && dst.getParentFile().isDirectory())
						copyFile(src, dst);
				}
			}
		}
	}
	//
	public static EdbDoc.Container createAccessRow(String name, Set<String> rd) {
		// Builds one access row: path, a blank write group, the reader list in both read columns,
		// and three blanks, seven cells to match the header. Example: readers {a, b} give
		// "@MY,a,b"; a null set gives "@MY".
		StringBuilder reader = new StringBuilder();
		reader.append("@MY");
		if(rd != null) {
			for(String r : rd)
				reader.append("," + r);
		}
		return EdbDoc.createTableRow()
			.add(EdbDoc.createCell(name),
				EdbDoc.BlankCell, EdbDoc.createCell(reader), EdbDoc.createCell(reader),
				EdbDoc.BlankCell, EdbDoc.BlankCell, EdbDoc.BlankCell);
	}
	//
	public static void makeAccessFile(Mgr mgr) throws IOException {
		// The spreadsheet lists access rows for the summary folder, every person directory and
		// every organization division folder; persons with a null dir are skipped. An IOException
		// from saving propagates to main.
		File uss_file = new File(mgr.outDir, "@T73アクセス");
		EdbPrint uss = EdbPrint.getInstance(edb, "SPREADSHEET", EdbDoc.getInstance(edb, new EdbDocUSS()));
		uss.printStart("アクセス");
		EdbDoc.Container table = EdbDoc.createTable();
		table.add(EdbDoc.createTableTitle("アクセス"));
		EdbDoc.Container row = EdbDoc.createTableRow();
		for(String cn : new String[] { "FILE/FOLDER", "書グループ", "読グループ", "事務外読グループ", "事務外閲覧", "オプション", "通知アドレス" })
			row.add(EdbDoc.createCell(cn));
		table.add(row.enclosedBy(EdbDoc.CT.TableHead));
		EdbDoc.Container body = EdbDoc.createTableBody();
		// The summary folder row carries only the @MY reader.
		body.add(createAccessRow("summary", null));
		for(ESPerson p : mgr.l_persons) {
			if(p.dir == null)
				continue;
			body.add(createAccessRow(p.dir.toString(), p.s_aituid));
		}
		for(ESOrganization o : mgr.l_organizations) {
			if(o.dir == null)
				continue;
			body.add(createAccessRow(DIVDir + "/" + o.dir, o.s_chargers));
		}
		table.add(body);
		uss.print(table);
		uss.printEnd();
		// Saved with the flag 2; the saver joins mgr.ussSavers, which main waits on.
		mgr.ussSavers.addAll(((EdbDocUSS)uss.getDoc().getEngine()).getUSS().saveSpreadSheets(uss_file, 2, false));
	}
	//
	static EdbDoc.Content createExpanderScript() {
		// Defines block_expander(b, id): it shows the element with that id as a block and hides
		// the clicked button.
		return HTML.createJavaScript(
				"function block_expander(b, id) {",
				"\tid = document.getElementById(id); id.style.display='block'; b.style.display='none';",
				"}");
	}
	/**
	 * The button calls block_expander for the element "b-<id>". Example: id 3 targets "b-3", which
	 * must exist on the page.
	 */
	static EdbDoc.Content createExpander(int id) {
		return HTML.createInput_button(new HTML.Text("展開"),
				HTML.Attr.v_onclick("block_expander(this, 'b-" + id +"');"),
				EdbDoc.TextSize.p80);
	}
	//
	private static void makePDF(File file) {
		// Runs the script with the .tex path as its only argument and prints the script's error
		// output after it exits. IOExceptions are printed, not thrown.
		try {
			java.lang.Process proc;
			// Process start-up is serialized on the script path string.
			synchronized(PDFMAKER_SCRIPT) {
				proc = new ProcessBuilder(PDFMAKER_SCRIPT, file.toString()).start();
			}
			OutputStream out = proc.getOutputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			// The script's standard input is closed at once, so nothing is ever written to it.
			out.close();
			String s;
			// Waits until the process ends, retrying when the wait is interrupted.
			while(true) {
				try {
					proc.waitFor();
					break;
				} catch (InterruptedException e) {}
			}
			// Prints only the error lines already available once the process has ended; ready()
			// stops the loop as soon as none are buffered.
			while(br.ready()) {
				if((s = br.readLine()) == null)
					break;
				System.err.println(s);
			}
		} catch(IOException ex) { System.err.println(ex); }
	}
	//
	private static void copyFile(File src, File dst) {
		// Replaces an existing destination. Errors, such as a missing source, are printed and not
		// thrown.
		try {
			Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException ex) {
			System.err.println(ex);
		}
	}
	//
	private static String PDFMAKER_SCRIPT = "../bin/make-pdf.sh";
	//
	private static String[] colors = { "dark-green", "red", "orange", "blue", "dark-yellow", "purple" };
	/**
	 * Copies the x labels and left series into a new plotter whose x axis is titled "Points". When
	 * right-hand series are given, a second plotter with the cumulative axis is attached as
	 * gp.rightside. Every series must have xvalues.length entries.
	 */
	private static GraphPlotter createPlotterPointGraphOne(Mgr mgr, int idx,
			MLText title,
			String[] xvalues,
			MLText ltitle, GraphPlotter.Data[] lefts,
			MLText rtitle, GraphPlotter.Data[] rights,
			MLText.ML lang) {
		// The labels are copied into a fresh array before being passed to the plotter.
		int n_xvalues = xvalues.length;
		String[] xv = new String[n_xvalues];
		for(int x = 0; x < n_xvalues; ++x) xv[x] = xvalues[x];
		String[] left_yk = new String[lefts.length];
		for(int k = 0; k < lefts.length; ++k) left_yk[k] = lefts[k].name;
		// The first three arguments are the configuration from grapherStart, the chart title and
		// the x-axis title in the chosen language.
		GraphPlotter gp = new GraphPlotter(mgr.grapher,
				title.get(lang), new MLText("ポイント", "Points").get(lang), xv,
				ltitle.get(lang), left_yk);
		//
		String[] myColors = new String[colors.length];
		// The palette is rotated by idx so that different categories start with different colors.
		// Example: idx 2 starts with orange, then blue, dark-yellow, purple, dark-green, red.
		for(int c = 0; c < colors.length; ++c)
			myColors[c] = colors[(c + idx) % colors.length];
		gp.setColors(myColors);
		//
		gp.legend_margin = 3.5;
		// Values, labels and flags are copied per series into the plotter's own data arrays; the
		// sd field is copied only for the right side.
		for(int k = 0; k < lefts.length; ++k) {
			for(int x = 0; x < n_xvalues; ++x) {
				gp.data[k].values[x] = lefts[k].values[x];
				gp.data[k].str[x] = lefts[k].str[x];
				gp.data[k].chk[x] = lefts[k].chk[x];
			}
		}
		// A null or empty rights array leaves the plot without a cumulative axis, as the rank
		// charts pass.
		if(rights != null && rights.length > 0) {
			String[] right_yk = new String[rights.length];
			for(int i = 0; i < rights.length; ++i) right_yk[i] = rights[i].name;
			gp.rightside = new GraphPlotter(mgr.grapher,
					title.get(lang), new MLText("累積［％］", "[%]").get(lang), xv,
					rtitle.get(lang), right_yk);
			for(int k = 0; k < rights.length; ++k) {
				for(int x = 0; x < n_xvalues; ++x) {
					gp.rightside.data[k].values[x] = rights[k].values[x];
					gp.rightside.data[k].sd[x] = rights[k].sd[x];
					gp.rightside.data[k].str[x] = rights[k].str[x];
					gp.rightside.data[k].chk[x] = rights[k].chk[x];
				}
			}
		}
		return gp;
	}
	/**
	 * A fresh plotter is built for the PNG and again for the EPS, both from the Japanese texts;
	 * both files are named from fn.
	 */
	private static void makePointGraphOne(Mgr mgr, String fn, int idx,
			MLText title,
			String[] xvalues,
			MLText ltitle, GraphPlotter.Data[] lefts,
			MLText rtitle, GraphPlotter.Data[] rights) {
		// gp.rightside is set only by the builder, so each output gets its cumulative axis rebuilt
		// too.
		createPlotterPointGraphOne(mgr, idx, title, xvalues, ltitle, lefts, rtitle, rights, MLText.JA).makeHistogramOnPNG(new File(fn));
		createPlotterPointGraphOne(mgr, idx, title, xvalues, ltitle, lefts, rtitle, rights, MLText.JA).makeHistogramOnEPS(new File(fn));
	}
	/**
	 * Same as createPlotterPointGraphOne, except that the x axis is titled "Person", fitting
	 * charts with one bar per person.
	 */
	private static GraphPlotter createPlotterPointGraphOne2(Mgr mgr, int idx,
			MLText title,
			String[] xvalues,
			MLText ltitle, GraphPlotter.Data[] lefts,
			MLText rtitle, GraphPlotter.Data[] rights,
			MLText.ML lang) {
		int n_xvalues = xvalues.length;
		String[] xv = new String[n_xvalues];
		for(int x = 0; x < n_xvalues; ++x) xv[x] = xvalues[x];
		String[] left_yk = new String[lefts.length];
		for(int k = 0; k < lefts.length; ++k) left_yk[k] = lefts[k].name;
		// The x-axis title differs from the histogram version; the colors, legend margin and
		// copying rules are the same.
		GraphPlotter gp = new GraphPlotter(mgr.grapher,
				title.get(lang), new MLText("教員", "Person").get(lang), xv,
				ltitle.get(lang), left_yk);
		//
		String[] myColors = new String[colors.length];
		for(int c = 0; c < colors.length; ++c)
			myColors[c] = colors[(c + idx) % colors.length];
		gp.setColors(myColors);
		//
		gp.legend_margin = 3.5;
		for(int k = 0; k < lefts.length; ++k) {
			for(int x = 0; x < n_xvalues; ++x) {
				gp.data[k].values[x] = lefts[k].values[x];
				gp.data[k].str[x] = lefts[k].str[x];
				gp.data[k].chk[x] = lefts[k].chk[x];
			}
		}
		if(rights != null && rights.length > 0) {
			String[] right_yk = new String[rights.length];
			for(int i = 0; i < rights.length; ++i) right_yk[i] = rights[i].name;
			gp.rightside = new GraphPlotter(mgr.grapher,
					title.get(lang), new MLText("累積［％］", "[%]").get(lang), xv,
					rtitle.get(lang), right_yk);
			for(int k = 0; k < rights.length; ++k) {
				for(int x = 0; x < n_xvalues; ++x) {
					gp.rightside.data[k].values[x] = rights[k].values[x];
					gp.rightside.data[k].sd[x] = rights[k].sd[x];
					gp.rightside.data[k].str[x] = rights[k].str[x];
					gp.rightside.data[k].chk[x] = rights[k].chk[x];
				}
			}
		}
		return gp;
	}
	private static void makePointGraphOne2(Mgr mgr, String fn, int idx,
			MLText title,
			String[] xvalues,
			MLText ltitle, GraphPlotter.Data[] lefts,
			MLText rtitle, GraphPlotter.Data[] rights) {
		createPlotterPointGraphOne2(mgr, idx, title, xvalues, ltitle, lefts, rtitle, rights, MLText.JA).makeHistogramOnPNG(new File(fn));
		createPlotterPointGraphOne2(mgr, idx, title, xvalues, ltitle, lefts, rtitle, rights, MLText.JA).makeHistogramOnEPS(new File(fn));
	}
	//
	private static GraphPlotter createPlotterRadarChartOne(Mgr mgr,
			MLText title,
			MLText[] xnames,
			GraphPlotter.Data[] rvalues,
			MLText.ML lang) {
		// One radar axis per category name, in the chosen language; axis titles are left empty.
		int n_xnames = xnames.length;
		String[] xv = new String[n_xnames];
		for(int x = 0; x < n_xnames; ++x) xv[x] = xnames[x].get(lang);
		String[] rvalue_yk = new String[rvalues.length];
		for(int k = 0; k < rvalues.length; ++k) rvalue_yk[k] = rvalues[k].name;
		//
		GraphPlotter gp = new GraphPlotter(mgr.grapher,
				title.get(lang),
				"", xv, "", rvalue_yk);
		//
		String[] myColors = new String[colors.length];
		// The palette is reversed, so the first series is drawn in purple.
		for(int c = 0; c < colors.length; ++c)
			myColors[c] = colors[colors.length - 1 - c];
		gp.setColors(myColors);
		// The fixed 0 to 100 range matches both the percentile ranks and the clipped standard
		// scores.
		gp.yrange = new GraphPlotter.Range(0.0, 100.0);
		//
		gp.legend_margin = 3.5;
		for(int k = 0; k < rvalues.length; ++k) {
			for(int x = 0; x < n_xnames; ++x) {
				gp.data[k].values[x] = rvalues[k].values[x];
				gp.data[k].str[x] = rvalues[k].str[x];
				gp.data[k].chk[x] = rvalues[k].chk[x];
			}
		}
		return gp;
	}
	/**
	 * Writes the radar chart twice, as a PNG and as an EPS named from fn, each from its own
	 * plotter built with the Japanese texts.
	 */
	private static void makeEffortGraphOne(Mgr mgr, String fn,
			MLText title,
			MLText[] xnames,
			GraphPlotter.Data[] rvalues) {
		// Like the point graphs, each output format gets a newly built plotter.
		createPlotterRadarChartOne(mgr,title, xnames, rvalues, MLText.JA).makeRadarChartOnPNG(new File(fn));
		createPlotterRadarChartOne(mgr,title, xnames, rvalues, MLText.JA).makeRadarChartOnEPS(new File(fn));
	}
}
