package jp.ac.ixteria.edb.erd;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.Logistics;
import jp.ac.ixteria.db.logistics.ixdevel.RMJson;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbGate;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTC;
import jp.ac.ixteria.edb.EdbTableCondition;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbArticle;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbPicture;

public class ErdPerson implements ImageObserver,ErdTable.DataProvider {
	/**
	 * Read by the wait loop in phase 2 to stop waiting once the image is loaded.
	 */
	private boolean pictureLoaded=false;
	
	// 顔写真が無い場合の写真画像
	static final EdbEID EID_NoPortrait_Male=new EdbEID(225783); // オリジナル
	static final EdbEID EID_NoPortrait_Female=new EdbEID(225785); // オリジナル
	/**
	 * Used outside the special edition for every person without a portrait, whatever the sex.
	 */
	static final EdbEID EID_NoPortrait=new EdbEID(382711); // EDBマスク処理画像
	// Personage用の写真画像
	static final EdbEID EID_Personage_Male=new EdbEID(272524);
	static final EdbEID EID_Personage_Female=new EdbEID(272525);
	
	EDB edb;
	EdbPerson person;
	boolean personage; // true:人物事典

	private String name_ja;
	private String name_en;
	private String name_pr;
	private EdbDate birthdate;
	private String sexString;
	private String phone;
	private String phone2;

	String order_ja;
	String order_en;
	boolean portrait_is_set;
	private EdbPicture   portrait;
	private String portrait_name;
	private String portrait_thumbnail;
	private boolean hasPortrait;
	CatalogueReader cr_affiliate;
	CatalogueReader cr_teaching;
	CatalogueReader cr_lecture;
	CatalogueReader cr_lecture_all;
	CatalogueReader cr_leading;
	CatalogueReader cr_study;
	CatalogueReader cr_history_a;
	CatalogueReader cr_history_w;
	CatalogueReader cr_asa;
	CatalogueReader cr_sa;
	CatalogueReader cr_ph;
	CatalogueReader cr_prize;
	
	//----------------------------------------

	class CatalogueReader implements EdbGate.LookListener {
		EDB edb;
		EdbGate.Request req;
		/**
		 * The lookup starts as soon as the reader is built; getCatalogue gives the response for
		 * it.
		 */
		CatalogueReader(EDB ec,EdbTableCondition tcon){
			edb=ec;
			req=edb.egLook_request(tcon,this);
		}
		/**
		 * Once results arrive, objects are prefetched so later getTuple calls find them.
		 */
		public void edbgateLookResponsed(EdbGate.Request req){
			EdbCatalogue ca0=edb.egLook_scan(req);
			if(ca0==null || ca0.size()==0) return;
			ca0.prefetchObjects(1);
		}
		EdbCatalogue getCatalogue(){ return edb.egLook_response(req); }
	}
	EdbCatalogue ca_affiliate=new EdbCatalogue(); //所属
	EdbCatalogue ca_teaching=new EdbCatalogue(); //担当教育
	EdbCatalogue ca_lecture=new EdbCatalogue(); //講義
	EdbCatalogue ca_lecture_all=new EdbCatalogue(); //講義
	EdbCatalogue ca_leading=new EdbCatalogue(); //卒論
	EdbCatalogue ca_study=new EdbCatalogue(); //留学 
	EdbCatalogue ca_history_a=new EdbCatalogue(); //学歴・学位
	EdbCatalogue ca_history_w=new EdbCatalogue(); //職歴
	EdbCatalogue ca_asa=new EdbCatalogue(); //並行勤務
	EdbCatalogue ca_sa=new EdbCatalogue(); //学術団体
	EdbCatalogue ca_ph=new EdbCatalogue(); //役職歴
	EdbCatalogue ca_sa_and_ph=new EdbCatalogue(); //学術団体・役職歴
	EdbCatalogue ca_prize=new EdbCatalogue(); //受賞歴 
	EdbCatalogue[] ca_work;
	boolean has_work;

	CatalogueReader[] cr_work;
	Set<String> s_rmap_user_id=new TreeSet<String>();
	private boolean has_teaching;
	private boolean has_leading;

	private int leading_bachelor=0; //卒論数
	private int leading_master=0; //修論数
	private int leading_doctor=0; //博論数
	private List<UDict> dict_pa=new ArrayList<>(); //配属先
	Map<String,UDict> dict_teaching=new TreeMap<>(); //担当教育
	Map<String,UDict> dict_leading=new TreeMap<>(); //卒論名
	List<UDict> pa_workhistory; //職歴
	PossessDegreeInfo pa_degree; //学位番号取得マーク
	List<UDict> pa_retireddate; //退官日

	/**
	 * Called once per phase in order 0, 1, 2: phase 0 only issues lookups, phase 1 collects them
	 * and fills personal fields, and phase 2 derives flags and the portrait from both. Phase 1 and
	 * 2 null the readers they consume, so neither can run twice.
	 */
	private void getPersonInfo(int phase){
		if(phase==0){
			String en="", ja="", pr="";
			EdbTC tc;
			EdbDatum d;
			//姓名の表示
			if((tc=person.seek("@.surname"))!=null && ((d=tc.getFirstDatum())!=null)){ //「Surname」値取得
				// Each language falls back to the other one, so both names are filled if either is
				// present.
				if(d.EnglishIsValid()) en+=d.getEnglish(); //英語表記「Surname」の場合
				else if(d.JapaneseIsValid()) en+=d.getJapanese(); //日本語表記「Surname」の場合
				if(d.JapaneseIsValid()) ja+=d.getJapanese(); //日本語表記「Surname」の場合
				else if(d.EnglishIsValid()) ja+=d.getEnglish(); //英語表記「Surname」の場合
				if(d.PronounceIsValid()) pr+=d.getPronounce(); //ローマ字読み表記「Surname」の場合
			}
			// Separators are added even when a part is missing; textToOneLine below collapses the
			// extra spaces.
			en+=", "; ja+=" "; pr+=" ";

			if((tc=person.seek("@.givenname"))!=null && ((d=tc.getFirstDatum())!=null)){ //「Givenname」値取得
				if(d.EnglishIsValid()) en+=d.getEnglish(); //英語表記「Givenname」の場合
				else if(d.JapaneseIsValid()) en+=d.getJapanese(); //日本語表記「Givenname」の場合
				if(d.JapaneseIsValid()) ja+=d.getJapanese(); //日本語表記「Givenname」の場合
				else if(d.EnglishIsValid()) ja+=d.getEnglish(); //英語表記「Givenname」の場合
				if(d.PronounceIsValid()) pr+=d.getPronounce(); //ローマ字読み表記「Givenname」の場合
			}
			en+=" "; ja+=" "; pr+=" ";

			if((tc=person.seek("@.middlename"))!=null && ((d=tc.getFirstDatum())!=null)){ //「Middlename」値取得
				if(d.EnglishIsValid()) en+=d.getEnglish(); //英語表記「Middlename」の場合
				else if(d.JapaneseIsValid()) en+=d.getJapanese(); //日本語表記「Middlename」の場合
				if(d.JapaneseIsValid()) ja+=d.getJapanese(); //日本語表記「Middlename」の場合
				else if(d.EnglishIsValid()) ja+=d.getEnglish(); //英語表記「Middlename」の場合
				if(d.PronounceIsValid()) pr+=d.getPronounce(); //ローマ字読み表記「Middlename」の場合
			}

			name_en=TextUtility.textToOneLine(en); //英語表記文字列の半角スペース数を1個に集約
			name_ja=TextUtility.textToOneLine(ja); //日本語表記文字列の半角スペース数を1個に集約
			name_pr=TextUtility.textToOneLine(pr); //ローマ字読み・表記文字列の半角スペース数を1個に集約

			order_ja=TextUtility.textToPronounceOrder(name_pr); //日本語読み順
			order_en=name_en.toUpperCase(); //英語読み順
			// A Japanese fallback in the English name would give a non-ASCII key, so it is left
			// empty.
			if(!TextUtility.textIsAscii(order_en)) order_en=""; 
		}

		if(phase==0){
			if(!personage){
				cr_affiliate=getAffiliate(); //所属
				cr_teaching=getTeaching(); //教育担当事項
				cr_lecture=getLecture(); //特別講義・非常勤講師
				cr_lecture_all=getLectureAll(); //特別講義・非常勤講師
				cr_leading=getLeading(); //卒業生の卒業論文題目
			}
			cr_study=getStudy(); //留学歴
			cr_asa=getASA(); //並行勤務
			cr_sa=getSA(); //学術団体
			cr_ph=getPostHistory(); //役職歴
			cr_prize=getPrize(); //受賞歴
			cr_history_a=getHistory(ErdCommon.erd_history_academic_kind); //学歴・学位
			cr_history_w=getHistory(ErdCommon.erd_history_work_kind); //職歴
		}
		if(phase==1){
			if(ErdCommon.useRepository && ErdCommon.utlfResolver!=null){
				retrieveFromRepository();
			}
		}
		// These readers exist only when not personage, since phase 0 creates them under the same
		// condition.
		if(phase==1){
			if(!personage){
				ca_affiliate=processAffiliate(cr_affiliate.getCatalogue()); //所属
				cr_affiliate=null;
				ca_teaching=processTeaching(cr_teaching.getCatalogue()); //教育担当事項
				cr_teaching=null;
				ca_lecture=processLecture(cr_lecture.getCatalogue()); //特別講義・非常勤講師
				cr_lecture=null;
				ca_lecture_all=processLecture(cr_lecture_all.getCatalogue()); //特別講義
				cr_lecture_all=null;
				ca_leading=processLeading(cr_leading.getCatalogue(),dict_leading); //卒論題目
				cr_leading=null;
				dict_leading=null;
			}
			ca_study=cr_study.getCatalogue(); //留学歴
			cr_study=null;
			ca_asa=cr_asa.getCatalogue(); //並行勤務
			cr_asa=null;
			ca_sa=cr_sa.getCatalogue(); //学術団体
			cr_sa=null;
			ca_ph=cr_ph.getCatalogue(); //役職歴
			cr_ph=null;
			// SA & PH
			for(EdbEID e : ca_sa.eidList())
				ca_sa_and_ph.add(e,ca_sa.lookup(e));
			for(EdbEID e : ca_ph.eidList())
				ca_sa_and_ph.add(e,ca_ph.lookup(e));
			ca_prize=cr_prize.getCatalogue(); //受賞歴
			cr_prize=null;
			ca_history_a=cr_history_a.getCatalogue(); //学歴・学位
			cr_history_a=null;
			if(ca_history_a!=null){
				// Walks a copy because entries are removed from the catalogue during the loop;
				// entries whose @.event has no datum are dropped.
				for(EdbEID e : new ArrayList<>(ca_history_a.eidList())){
					EdbTuple tuple=edb.getTuple(e);
					EdbTC tc=(tuple!=null?tuple.seek("@.event"):null);
					if(tc!=null && tc.hasDatum()) continue;
					ca_history_a.remove(e);
				}
			}
			ca_history_w=cr_history_w.getCatalogue(); //職歴
			cr_history_w=null;
			if(ca_history_w!=null){
				for(EdbEID e : new ArrayList<>(ca_history_w.eidList())){
					EdbTuple tuple=edb.getTuple(e);
					EdbTC tc=(tuple!=null?tuple.seek("@.event"):null);
					if(tc!=null && tc.hasDatum()) continue;
					ca_history_w.remove(e);
				}
			}
		}

		if(phase==2){
			has_teaching=false;
			if(!personage){
				// Any one of the three sources is enough to show the teaching section.
				if(ca_teaching!=null && ca_teaching.size()>0){ //教育担当事項
					has_teaching=true;
				}
				else if(dict_teaching.size()>0){ //兼担教員
					has_teaching=true;
				}
				else if(ca_lecture!=null && ca_lecture.size()>0){ //特別講義
					has_teaching=true;
				}
			}
			// Work history from dict_pa is built when no work-history catalogue exists, or always
			// when erd_new_professors is set.
			if(ca_history_w!=null && ca_history_w.size()>0){
				if(ErdCommon.erd_new_professors){
					pa_workhistory=makeWorkHistory(dict_pa);
				}
			}
			else{
				pa_workhistory=makeWorkHistory(dict_pa);
			}
			pa_degree=makeDegree(dict_pa); //学位番号
			if(personage){
				pa_retireddate=makeRetiredDate(dict_pa); //退官日
			}
		}
		if(phase==2){
			has_leading=false;
			if(!personage){
				if(ca_leading!=null && ca_leading.size()>0){ //卒業論文数
					has_leading=true;
				}
				else if(leading_bachelor+leading_master+leading_doctor>0){
					has_leading=true;
				}
			}
		}
		// Falls back to the local record when the university EDB has no such person; only fields
		// still unset are filled, so values found earlier win.
		if(phase==1){
			EdbPerson uperson=(ErdCommon.erdMgr)
				.getEDB_university()
				.getPerson(person.eid());
			if(uperson==null) uperson=person;
			
			if(birthdate==null){ //生年月日
				birthdate=uperson.getBirthday();
			}
			
			// These exact strings select the fallback portrait in phase 2, so this must run before
			// it.
			if(!TextUtility.textIsValid(sexString)){ //性別
				sexString=
					uperson.isMale()?"男性"
					:uperson.isFemale()?"女性":null;
			}
			if(!TextUtility.textIsValid(phone)){
				// Takes the first datum with a usable English value.
				for(EdbDatum d : uperson.iterable("@.phone")){ //「phone」値取得
				if(d!=null && d.EnglishIsUsable()){ //英語表記の場合
					phone=d.getEnglish(); //代入
					break;
				}
				}
			}
			if(!TextUtility.textIsValid(phone2)){
			for(EdbDatum d : uperson.iterable("@.phone2")){ //「phone2」値取得
				if(d!=null && d.EnglishIsUsable()){ //英語表記の場合
					phone2=d.getEnglish(); //代入
					break;
				}
			}
			}
			// The TreeSet keeps each IxdeVel id once, in sorted order.
			for(Logistics.Id id : uperson.getResearchmaps()){
				s_rmap_user_id.add(id.getLocalId(1));
			}
		}

		if(phase==0){
			// Slots line up by index with erd_person_work_list and are read back by the same index
			// in phase 2.
			cr_work=new CatalogueReader[ErdCommon.erd_person_work_list.size()];
			int i=0;
			for(ErdCommon.ErdPersonWork pw : ErdCommon.erd_person_work_list){
				if("article".equals(pw.getTableName())){
					cr_work[i]=getArticleByKind(pw.getKind());
				}
				else if("patent".equals(pw.getTableName())){
					cr_work[i]=getPatentByKind(pw.getKind());
				}
				i++;
			}

			portrait_thumbnail=person.eid()+".jpg"; //サムネイル拡張子追記
		}
		else if(phase==2){
			ca_work=new EdbCatalogue[ErdCommon.erd_person_work_list.size()];
			int i=0;
			has_work=false;
			for(ErdCommon.ErdPersonWork pw : ErdCommon.erd_person_work_list){
				EdbCatalogue ca=cr_work[i].getCatalogue();
				ca_work[i]=new EdbCatalogue();
				// 逆順に並べ替える
				for(int size=ca.size(),n=size-1;n>=0;--n){
					ca_work[i].add(ca.eid(n));
				}
				if(ca_work[i].size()>0){
					has_work=true;
				}
				++i;
			}
			cr_work=null;
		}

		if(phase==2){
			String picsrc=ErdCommon.erdMgr.getIconBrokenPortraitPath();
			String picdir=person.getXN()+"/"+person.eid();
			hasPortrait=false;
			boolean dummyPortrait=false; // 一時的につけたダミー画像フラグ
			int inc_x=0, inc_y=0;

			// The last non-omitted entry with a valid EID decides; one whose body is empty leaves
			// no portrait.
			for(EdbDatum e : person.iterable("@.portrait")){
				if(e.eidIsValid()){
					if(ErdCommon.erdMgr.isOmitted(e)) continue;
					portrait
						=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,e); //顔写真
					if(portrait!=null
					   && !TextUtility.textIsValid(portrait.getBody()))
						portrait=null;
				}
			}
			// In the special edition a person with no recorded sex gets no fallback, yet is still
			// marked as a dummy.
			if(portrait==null){ //顔写真なし
				if(ErdCommon.erd_specialEdition){ // 特別編集の場合
					if("男性".equals(this.sexString)){
						portrait=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,
							personage?
							EID_Personage_Male:EID_NoPortrait_Male); //「(N/A)Male」適用
					}
					if("女性".equals(this.sexString)){
						portrait=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,
							personage?
							EID_Personage_Female:EID_NoPortrait_Female); //「(N/A)Female」適用
					}
				}
				else{ // マスク処理の場合
					portrait=ErdCommon.erdMgr.getEDB()
						.getTuple(EdbPicture.class,
							personage?
							EID_Personage_Male:EID_NoPortrait); //「(N/A)」適用
				}
				dummyPortrait=true; // 一時的につけたダミー画像
			}
			if(portrait!=null){ //顔写真あり
				int xsize=0, ysize=0;
				String mimetype=portrait.getMimeType(); //MIMETYPE取得
				portrait_name=null; //顔写真ファイル名初期化

				if("image/jpeg".equals(mimetype)) portrait_name="portrait.jpg"; //「jpg」ファイルの場合
				else if("image/png".equals(mimetype))  portrait_name="portrait.jpg"; //「png」ファイルの場合

				// Other MIME types write no file, and picsrc stays the broken-portrait icon.
				if(portrait_name!=null){
					// get image size
					Image image=Toolkit //AWTイメージ取得
						.getDefaultToolkit()
						.createImage(portrait.getDecodedBody()); //イメージオブジェクト作成
					if(image!=null){
						// Clears any pending interrupt so the sleeps below wait instead of
						// throwing at once.
						Thread.interrupted();
						xsize=image.getWidth(this); //「幅」サイズ取得
						ysize=image.getHeight(this); //「高」サイズ取得
						// 読み込み完了まで最大約10秒待つ
						for(int w=0;w<1000 && !pictureLoaded;++w){
							try{ Thread.sleep(10); }catch(InterruptedException e){}
						}
						xsize=image.getWidth(this); //「幅」サイズ代入
						ysize=image.getHeight(this); //「高」サイズ代入
					}

					picsrc=ErdCommon.erdMgr.getIconPath()
						+"/edb_erd."+person.eid(); //顔写真ファイル名作成
					hasPortrait=true; //顔写真あり
					 try{
						 FileOutputStream os=new FileOutputStream(new File(ErdCommon.erdMgr.getStoreDir(),picsrc)); //ファイル作成
						 os.write(portrait.getDecodedBody()); //書込
						 os.close(); //クローズ
						 // True only when the file was written and the picture is the person's
						 // own, not a fallback.
						 portrait_is_set=!dummyPortrait; //ダミー画像のフラグ
					}
					catch(IOException ex){
						System.err.println(ex); //エラー
					}

					// 画像の大きさから拡張する領域を決める
					if(xsize*4<ysize*3){ // 縦長の場合は、 横幅を縦幅*3/4に拡大
						inc_x=ysize*3/4-xsize;
						if(inc_x<0) inc_x=0;
					}
					else if(xsize*4>ysize*3){ // 横長の場合は、 縦幅を横幅*4/3に拡大
						inc_y=xsize*4/3-ysize;
						if(inc_y<0) inc_y=0;
					}
				}
			}
			makePictureFile(picsrc,picdir,
				portrait_thumbnail,
				inc_x/2,inc_x-inc_x/2,0,inc_y);
		}
	}
	
	abstract class CreateContentFunc {
		abstract EdbDoc.Content create(EdbPrint ep,EdbTuple tuple);
		abstract EdbDoc.Content create(EdbPrint ep,UDict dict);
		abstract EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet item);
	}
	/**
	 * Only tuples are rendered; dictionary and IxdeVel items give a blank.
	 */
	class CreateContent_Tuple extends CreateContentFunc {
		@Override EdbDoc.Content create(EdbPrint ep,EdbTuple tuple){
			return ep.createContent(tuple);
		}
		@Override EdbDoc.Content create(EdbPrint ep,UDict dict){
			return EdbDoc.Text.Blank;
		}
		@Override EdbDoc.Content create(EdbPrint ep,RMJson.RM_BaseSet item){
			return EdbDoc.Text.Blank;
		}
	}
	
	private static final MLText mlt_Detail
		=new MLText("詳細","Detail");
	private static final MLText mlt_ShowDetail
		=new MLText("詳細を表示","Show Detail");
	private static final MLText mlt_Summary
		=new MLText("要約","Summary");
	private static final MLText mlt_Keyword
		=new MLText("キーワード","Keyword");

	private void erd_print_article_detail(EdbPrint ep,EdbArticle article){
		ep.print(erd_create_article_detail(ep,article));
	}
}
