/*
 * Builds researchmap upload data for one user and can optionally submit it. Callers add Records,
 * each holding a CSV row and a JSON object, through DataSet.addRecord, which groups them into one
 * DataTable per table. DataSet.writeToFiles writes each table as CSV and JSONL files and zips
 * them. For users registered with addPropagateUser, it also writes a propagate JSONL file and
 * posts it to the bulk API through RMapAPI. Static state shared across DataSets includes the
 * propagate and processed user sets, a one-permit semaphore that serializes bulk calls, and a day
 * slot that spreads periodic refreshes of unchanged records.
 */
package jp.ixdevel;

import static jp.ixdevel.RMapAPI.l_api_results;
import static jp.ixdevel.Ixdevel_definition.rmap_Awards;
import static jp.ixdevel.Ixdevel_definition.rmap_BooksEtc;
import static jp.ixdevel.Ixdevel_definition.rmap_MISC;
import static jp.ixdevel.Ixdevel_definition.rmap_Presentations;
import static jp.ixdevel.Ixdevel_definition.rmap_PublishedPapers;
import static jp.ixdevel.Ixdevel_definition.rmap_ResearchInterests;
import static jp.ixdevel.Ixdevel_definition.rmap_Works;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.IOUtility;
import jp.ac.ixteria.db.common.JSONUtility.JSONContext;
import jp.ac.ixteria.db.common.JSONUtility.JSONPath;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.MLText.ML;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_BaseSet;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Object;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson.RM_Text;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ixdevel.RMapAPI.BulkResult;
import jp.ixdevel.RMapAPI.Researcher;
import jp.ixdevel.Ixdevel_definition.RMapTable;
import jp.ixdevel.Ixdevel_definition.RMapTableItem;
import jp.ixdevel.Ixdevel_definition.RM_Achievement;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.QuoteMode;

/**
 * IxdeVel 発表・・・データ構築用Javaクラス
 *
 */
public class Ixdevel {
	/**
	 * Number of day slots. Each record is re-sent without a detected change about once per this
	 * many days.
	 */
	private static final int RMapPropagateSlots=13;
	/**
	 * Whole days since the epoch modulo 13, fixed at class load. For example, epoch day 19000
	 * gives 19000-13*1461=7, so today's slot is 7.
	 */
	private static final int TodaySlot=(int)(ChronoUtility.nowAsEpochMillisecond()/(24L*60L*60L*1000L)%RMapPropagateSlots);

	/**
	 * 各レコードのデータを保持するクラス．
	 */
	public static class Record{
		/**
		 * Owning table; its value_creator supplies the empty JSON object for this record.
		 */
		DataTable dataTable;
		UTLFId edbId;
		/**
		 * Last-modified time in epoch milliseconds. createJson compares it with the researchmap
		 * modification time and the current time.
		 */
		long timestamp;
		HashMap<String,CharSequence> csv_value;  // key プロパティはCSV項目名
		RM_BaseSet json_object;

		/**
		 * Starts with an empty CSV map and a fresh JSON object of the table's RM_BaseSet type.
		 */
		Record(DataTable dt,UTLFId id,long lm){
			dataTable=dt;
			edbId=id;
			timestamp=lm;
			csv_value=new HashMap<String,CharSequence>();
			json_object=(RM_BaseSet)dataTable.table.value_creator.createValue();
		}

		/**
		 * Copies only the CSV map into a new HashMap and gives the copy an empty JSON object.
		 * checkData can then remove keys without touching the original record.
		 */
		Record(Record other){
			csv_value=new HashMap<String,CharSequence>(other.csv_value);
			dataTable=other.dataTable;
			edbId=other.edbId;
			timestamp=other.timestamp;
			json_object=(RM_BaseSet)dataTable.table.value_creator.createValue();
		}

		/**
		 * Stores both language values. If the two keys are equal, the warning is printed and the
		 * English value overwrites the Japanese one.
		 */
		void putCSVBL(String key_ja,String key_en,CharSequence value_ja,CharSequence value_en){
			if(key_ja.equals(key_en)){
				System.err.println("Ixdevel.Record: bilingual key is same name ("+key_ja+"="+key_en+")");
			}
			csv_value.put(key_ja,value_ja);
			csv_value.put(key_en,value_en);
		}

		/**
		 * Derives keys by suffix. For example, field "X" becomes "X(日本語)" and "X(英語)", so the keys
		 * never collide. A null text writes nothing.
		 */
		void putCSVML(String field,MLText mlt){
			if(mlt==null) return;
			putCSVBL(field+"(日本語)",field+"(英語)",mlt.get(ML.JA),mlt.get(ML.EN));
		}

		/**
		 * Writes nothing for null or invalid text, or for an empty path or one whose first element
		 * is blank. Otherwise it places an {en, ja} object at the path. Diagnostics from
		 * JSONContext go to stderr.
		 */
		void putJSONML(JSONPath fields,MLText mlt){
			if(mlt==null || !mlt.isValid()) return;
			if(fields==null || fields.depth()==0 || !TextUtility.textIsValid(fields.car())) return;
			JSONContext ctx=new JSONContext(new PrintWriter(System.err));

			RM_Object obj=new RM_Object();
			obj.defineNode("en",RM_Text::new).put(mlt.get(MLText.EN),ctx);
			obj.defineNode("ja",RM_Text::new).put(mlt.get(MLText.JA),ctx);
			json_object.putValue(obj.createJsonValue(ctx),ctx,fields);
		}
		
		/**
		 * The CSV and JSON halves are independent, so a blank CSV name still allows the JSON
		 * write, and the reverse.
		 */
		public void putML(String csv_field,JSONPath json_field,MLText mlt){
			if(TextUtility.textIsValid(csv_field)) putCSVML(csv_field,mlt);
			if(json_field!=null && json_field.depth()>0 && TextUtility.textIsValid(json_field.car())) putJSONML(json_field,mlt);
		}

		/**
		 * A duplicate key is reported but still overwritten. The previous value is returned.
		 */
		CharSequence putCSV(String key,CharSequence value){
			if(csv_value.containsKey(key)){
				System.err.println("Ixdevel.Record: "+key+" is already exists ("+value+")");
			}
			return csv_value.put(key,value);
		}
		
		/**
		 * The number is stored as its decimal text in both the CSV and JSON outputs.
		 */
		public void put(String nm_csv,JSONPath nm_json,long value){
			putCSV(nm_csv,""+value);
			putJSON(nm_json,""+value);
		}

		public void putURL(String key,JSONPath json,CharSequence value){
			if(TextUtility.textIsValid(key)) putCSV(key,value);
			if(TextUtility.textIsValid(value)){
				JSONContext ctx=new JSONContext(new PrintWriter(System.err));
				RM_Object obj=new RM_Object();
				obj.defineNode("label",RM_Text::new).put("url",ctx);
				obj.defineNode("@id",RM_Text::new).put(value.toString(),ctx);
				json_object.putValue(obj.createJsonValue(ctx),ctx,json);
			}
		}

		/**
		 * Null values are skipped, so no JSON node is created for them.
		 */
		public void putJSON(JSONPath path,CharSequence value){
			if(value==null) return;
			json_object.put(value.toString(),new JSONContext(new PrintWriter(System.err)),path);
		}

		public void put(String mn_csv,JSONPath mn_json,CharSequence value){
			putCSV(mn_csv,value);
			putJSON(mn_json,value);
		}
	}

	/**
	 * Single permit shared by all DataSets, so only one bulk registration (plus its pause) runs at
	 * a time.
	 */
	private static Semaphore sem_regist=new Semaphore(1);

	/**
	 * 各ResearchMap用CSVファイルごとのデータを保持するクラス
	 */
	public static class DataTable{
		RMapTable<? extends RM_BaseSet> table;
		String name;
		String type;
		
		DataTable(RMapTable<? extends RM_BaseSet> t){
			table=t;
			name=table.name;
			type=table.type;
		}

		public String getName() {return name;}
		
		/**
		 * The new table shares the same definition but starts with no records.
		 */
		public DataTable duplicate(){
			return new DataTable(table);
		}
		
		/**
		 * Records in insertion order, which is the row order of the CSV and JSONL outputs.
		 */
		private ArrayList<Record> l_records=new ArrayList<Record>();

		public Record createRecord(UTLFId id,long lm) {
			return new Record(this,id,lm);
		}
		
		public boolean add(Record vs) {return l_records.add(vs);}

		/**
		 * For a table of type T, writes T.csv, T.jsonl (every record, update form) and, except for
		 * the research-interests table, T-force.jsonl (force-register form).
		 */
		public void writeToFile(String userId,Researcher researcher,File dir,PrintWriter log) throws IOException{
			IOUtility.bufferToFile(new File(dir,type+".csv"),IOUtility.CS_UTF8,createCSV(userId));
			IOUtility.bufferToFile(new File(dir,type+".jsonl"),IOUtility.CS_UTF8,createJson(userId,researcher,false,true,dir+":"+type,log));
			if(!type.equals(rmap_ResearchInterests.type)) {
				IOUtility.bufferToFile(new File(dir,type+"-force.jsonl"),IOUtility.CS_UTF8,createJson(userId,researcher,true,true,dir+":"+type,log));
			}
		}
		/**
		 * Uses full=false, so unchanged records outside today's slot are left out of the propagate
		 * file.
		 */
		public void writeToFileForPropagate(String userId,Researcher researcher,File file,PrintWriter log) throws IOException{
			IOUtility.bufferToFile(file,IOUtility.CS_UTF8,createJson(userId,researcher,false,false,file.toString(),log));
		}

		/**
		 * Validation runs on a copy because the known item keys are removed from the map
		 * afterward.
		 */
		private boolean checkData(Record record) {
			// チェック結果はstderrへ出力する (戻り値は常にtrue)
			record=new Record(record);

			// システムのお約束チェック
			for(RMapTableItem item:table.items){
				CharSequence value=record.csv_value.get(item.name);
				// A value is checked only when it is non-empty. An empty value is reported only
				// for items that do not accept empty.
				if(TextUtility.textIsValid(value) || item.acceptEmpty) {
					if(TextUtility.textIsValid(value)) {
						// 空文字列でない場合のみ
						switch(item.type) {
						case NUMERIC:
							if(!TextUtility.textIsLong(value)){
								System.err.println("Ixdevel.DataTable.checkData: "+name+"."+item.name+" : "+value+" is not NUMERIC.");
							}
							break;
						case ASCII:
							if(!TextUtility.textIsAscii(value)) {
								System.err.println("Ixdevel.DataTable.checkData: "+name+"."+item.name+" : "+value+" is not ASCII.");
							}
							break;
						case DATE:
							{
								boolean valid=false;
								// Tries the day, month and year forms with range checks.
								// "2023-02-30" passes because the day only needs to be 1–31.
								// "2023-13" fails because month 13 is out of range, and "1899"
								// fails because the year is below 1900.
								for(Pattern p:new Pattern[] {pat_date3,pat_date2,pat_date1}) {
									Matcher m=p.matcher(value);
									if(m.matches()) {
										int groups=m.groupCount();
										if(groups>=1) {
											int year=TextUtility.textToInteger(m.group(1));
											if(year<1900) continue;
										}
										if(groups>=2) {
											int month=TextUtility.textToInteger(m.group(2));
											if(month<1 || month>12) continue;
										}
										if(groups>=3) {
											int day=TextUtility.textToInteger(m.group(3));
											if(day<1 || day>31) continue;
										}
										valid=true;
									}
								}
								if(!valid) System.err.println("Ixdevel.DataTable.checkData: "+name+"."+item.name+" : "+value+" is not DATE.");
							}
							break;
						default:
						}
						// The value must match an option key exactly as text.
						if(item.option!=null && !item.option.optionValues.containsKey(value.toString())) {
							System.err.println("Ixdevel.DataTable.checkData: "+name+"."+item.name+" : "+value+" is not in SelectValues.");
						}
					}
				}else{
					System.err.println("Ixdevel.DataTable.checkData: "+name+"."+item.name+" :  is EMPTY.");
				}
			}
			// システムデータを削ったあとに残っている項目を個別に表示
			for(RMapTableItem item:table.items) record.csv_value.remove(item.name); 
			// Whatever remains after the table's items are removed was set by some put call but is
			// not part of this table.
			for(String key:record.csv_value.keySet()) {
				System.err.println("DataTable.checkData: Unknown item : "+key+"="+record.csv_value.get(key));
			}

			return true;
		}

		/**
		 * Output is a BOM plus the type name, then a header row of item names, then one fully
		 * quoted row per record.
		 */
		public CharSequence createCSV(String userId){
			StringBuilder sb=new StringBuilder();
			sb.append("\ufeff").append(type).append("\n");
			try(CSVPrinter writer=new CSVPrinter(sb,CSVFormat.DEFAULT.withQuoteMode(QuoteMode.ALL).withRecordSeparator('\n'))){
				ArrayList<String> header=new ArrayList<String>();
				for(RMapTableItem item:table.items) header.add(item.name);
				writer.printRecord(header);
				for(Record vs:l_records){
					if(!checkData(vs)) continue;
					ArrayList<CharSequence> values=new ArrayList<CharSequence>();
					for(RMapTableItem item:table.items){
						CharSequence value=vs.csv_value.get(item.name);
						if(!TextUtility.textIsValid(value)) {
							// Empty or missing cells are written as the literal text null, never
							// as an empty field.
							value="null";  // このテーブルでnull文字列はnullとみなす
						}
						values.add(value);
					}
					writer.printRecord(values);
				}
			}catch(IOException ex){
				System.err.println(ex);
			}
			return sb;
		}

		/**
		 * Returns one JSON line per emitted record. Records that fail checkForRegister are logged
		 * and dropped. The force flag emits only records without a researchmap achievement;
		 * otherwise the full flag decides whether unchanged records are included.
		 */
		public CharSequence createJson(String userId,Researcher researcher,final boolean force,boolean full,String comment,PrintWriter log){
			StringWriter writer=new StringWriter();
			PrintWriter pr=new PrintWriter(writer);
			JSONContext ctx=new JSONContext(new PrintWriter(System.err),type);
			HashSet<String> s_achiIds=new HashSet<String>(); // 処理済みのAchievementIdの集合
			for(Record r:l_records){
				StringBuilder err=new StringBuilder();
				if(!r.json_object.checkForRegister(err)){
					if(log!=null) log.println((r.edbId!=null?r.edbId.getLocalPart():"")+" is rejected. (Reason: "+err+")");
					continue;
				}
				RM_Achievement achi=(researcher!=null?researcher.getAchievement(r.edbId):null);
				String achiId=(achi!=null?achi.getId():null); 
				// A researchmap achievement is reused only if its type matches this table. A
				// non-empty id implies the researcher is non-null.
				if(TextUtility.textIsValid(achiId) && (!type.equals(researcher.getAchievementType(r.edbId)))){
					achiId=null; // achievement登録済だがアイテムが同じタイプではない
				}
				if(TextUtility.textIsValid(achiId)){
					// Only the first record mapped to an achievement id keeps it. Later records
					// with the same id are sent as new ones.
					if(s_achiIds.contains(achiId)){ // 既に処理済みのAchiIdならnull
						achiId=null;
					}else{
						s_achiIds.add(achiId);
					}
				}
				if(!TextUtility.textIsValid(achiId)) achi=null;
				if(force){
					if(!TextUtility.textIsValid(achiId)){
						CharSequence json=RMapAPI.createRMJsonValueForForceRegister(userId,table,r.json_object,ctx);
						if(TextUtility.textIsValid(json)){
							pr.println(json);
						}else{
							System.err.println(comment+" is empty.");
						}
					}
				}else{
					// A record is sent when full is set, or when it is new, or when it changed
					// within the last 604,800,000 ms (7 days) and researchmap has not been
					// modified after it, or when its slot is today's. For example, a hash of -1 is
					// unsigned 4294967295, and 4294967295 mod 13 = 8, so it is re-sent on slot-8
					// days.
					if(full || achi==null ||  // フルモードか未登録レコードか
						(achi.getModifiedAsEpochMillisecond()-r.timestamp<=0 && ChronoUtility.nowAsEpochMillisecond()-r.timestamp<7*24*60*60*1000) || // 7日以内に変更あり
						Integer.remainderUnsigned(r.edbId.hashCode(),RMapPropagateSlots)==TodaySlot){
						CharSequence json=RMapAPI.createRMJsonValueForRegister(userId,table,achiId,r.json_object,ctx);
						if(TextUtility.textIsValid(json)){
							pr.println(json);
						}else{
							System.err.println(comment+" is empty.");
						}
					}else{ // アップデートモードの差分のレコードはスキップ
						RMapAPI.skip_items.incrementAndGet();
					}
				}
			}
			return writer.getBuffer();
		}
	};
	
	/**
	 * Each file is stored under its bare name and read fully into memory. On an I/O error the
	 * trace is printed and the zip may be incomplete.
	 */
	private static void makeZipFile(File zip,List<File> files){
		try(ZipOutputStream zos=new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip)))){
			for(File file:files){
				ZipEntry entry=new ZipEntry(file.getName());
				zos.putNextEntry(entry);
				byte b[]=IOUtility.fileToByteArray(file);
				zos.write(b,0,b.length);
			}
		}catch(IOException ex){
			ex.printStackTrace(System.err);
		}
		
	}
	
	/**
	 * ResearchMap登録用のデータセットの保持/登録実行クラス
	 */
	public static class DataSet{
		String userId="";
		
		public DataSet(String uid) {
			userId=uid;
		}

		// リサーチマップからデータの取り出し
		public Researcher researcher=null;
		/**
		 * Must run before writeToFiles. While researcher is null, every record is treated as
		 * unregistered. A forced refresh applies only to propagate users.
		 */
		public void retrieveFromIxdevel(boolean forceUpdate) {
			researcher=new Researcher(userId);
			researcher.retrieve(forceUpdate && s_rmap_userIds_regist.contains(userId));
		}
		public Set<UTLFId> retrieveRegisteredAchievements(String type){
			if(researcher==null) return new HashSet<>();
			return researcher.getAchievementIds(type);
		}
		
		/**
		 * One DataTable per table name, created on the first record for that name.
		 */
		Map<String,DataTable> m_tables=new HashMap<String,DataTable>();
		public Record addRecord(RMapTable<? extends RM_BaseSet> table,UTLFId edbId,long lm) {
			DataTable t=m_tables.get(table.name);
			if(t==null) m_tables.put(table.name,t=new DataTable(table));
			Record record=t.createRecord(edbId,lm);
			t.add(record);
			return record;
		}
		
		/**
		 * Logs table generation, builds the CSV and JSONL zips, then registers the bulk file for
		 * each table when allowed. The collected log goes to rmap-request.log only when doRegist
		 * is set.
		 */
		public void writeToFiles(File dir,boolean doRegist) throws IOException{
			File logfile=new File(dir,"rmap-request.log");
			StringWriter sw=new StringWriter();
			try(PrintWriter pw=new PrintWriter(sw)){
				for(DataTable dt:m_tables.values()){
					pw.println("=== Generating ("+dt.type+") ===");
					dt.writeToFile(userId,researcher,dir,pw);
				}

				{
					ArrayList<File> l_files=new ArrayList<>();
					for(DataTable dt:m_tables.values()) l_files.add(new File(dir,dt.type+".csv"));
					makeZipFile(new File(dir,"ixdevel-upload.zip"),l_files);
				}
				{
					ArrayList<File> l_files=new ArrayList<>();
					for(DataTable dt:m_tables.values()) l_files.add(new File(dir,dt.type+".jsonl"));
					makeZipFile(new File(dir,"ixdevel-jsonl-upload.zip"),l_files);
				}

				// 順番に登録
				// researchmapデータの自動更新
				if(TextUtility.textIsValid(userId) && doRegist && s_rmap_userIds_regist.contains(userId)){
					boolean onlyCheck=!(s_rmap_userIds_regist.contains(userId));
					for(DataTable dt:m_tables.values()){
						if(dt.l_records.size()<=0){ // レコードがなければ何もしない
							continue;
						}
						// Only these six achievement types are propagated; other tables are only
						// written to files.
						if(dt.type.equals(rmap_PublishedPapers.type) ||
								dt.type.equals(rmap_MISC.type) ||
								dt.type.equals(rmap_Presentations.type) ||
								dt.type.equals(rmap_BooksEtc.type) ||
								dt.type.equals(rmap_Works.type) ||
								dt.type.equals(rmap_Awards.type)) {
							// 新規レコードも一括対応するための仕組み
							sem_regist.acquireUninterruptibly(); // 登録API実行プロセス直列化
							try{
								File file=new File(dir,dt.type+"-propagate.jsonl");
								dt.writeToFileForPropagate(userId,researcher,file,pw);
								// An empty file means no record was selected. The continue still
								// releases the permit through finally and skips the pause.
								if(file.length()<=0) continue;
								// onlyCheck picks the bulk endpoint's check-only query instead of
								// an actual registration.
								BulkResult result=RMapAPI.registerFile(onlyCheck?"/_bulk?check=1":"/_bulk",file,pw);
								// The result is kept for the RMapAPI summary together with the
								// user and log file.
								if(result!=null) {
									l_api_results.add(result);
									result.logfile=logfile;
									result.userId=userId;
								}
								// Pauses 20 s while holding the permit, so successive bulk calls
								// from any DataSet are at least 20 s apart. An interruption ends
								// the pause silently.
								try{Thread.sleep(20*1000);}catch(InterruptedException ex){}
							}finally{
								sem_regist.release();
							}
						}
					}
					// Marks the user as processed for check_summary.
					s_rmap_userIds_registered.add(userId);
				}
			}
			CharSequence cseq=sw.getBuffer();
			if(doRegist){
				IOUtility.bufferToFile(logfile,IOUtility.CS_UTF8,cseq);
			}
			// For propagate users, a non-empty log is also copied to the shared RMapAPI log
			// writer.
			if(TextUtility.textIsValid(userId) && s_rmap_userIds_regist.contains(userId)){
				if(TextUtility.textIsValid(cseq)) RMapAPI.logWriter.println(cseq);
			}
		}
	};

	/**
	 * Only the format is checked here. Year, month and day ranges are checked in checkData.
	 */
	private static Pattern pat_date3=Pattern.compile("^([1-9][0-9][0-9][0-9])-([01][0-9])-([0-3][0-9])$");
	private static Pattern pat_date2=Pattern.compile("^([1-9][0-9][0-9][0-9])-([01][0-9])$");
	private static Pattern pat_date1=Pattern.compile("^([1-9][0-9][0-9][0-9])$");

	/**
	 * Users that reached the registration step. It is synchronized because DataSets may add to it
	 * concurrently.
	 */
	private static Set<String> s_rmap_userIds_registered=Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Users whose data is sent to researchmap, filled through addPropagateUser.
	 */
	private static HashSet<String> s_rmap_userIds_regist=new HashSet<String>();
	public static void addPropagateUser(String uid){
		s_rmap_userIds_regist.add(uid);
	}
	public static boolean toBePropagatedUser(String uid){
		return s_rmap_userIds_regist.contains(uid);
	}
	/**
	 * Reports each propagate user that never reached the registration step, then prints the
	 * RMapAPI summary.
	 */
	public static void check_summary(){
		for(String uid:s_rmap_userIds_regist){
			if(!s_rmap_userIds_registered.contains(uid))
				System.err.println("Ixdevel.check_registered_user(): "+uid+" is not processed.");
		}
		RMapAPI.printSummary();
	}

}
