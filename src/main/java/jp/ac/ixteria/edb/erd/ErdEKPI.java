/*
 * Loads per-teacher scores from the 集計 sheet of a teacher performance report spreadsheet and turns
 * them into rows for ErdTable reports. load reads each sheet row into an ESV, keyed by EID and,
 * when present, by personal number. ESF holds one score together with a contributor count, so rows
 * can be summed with accumulate and then averaged. RD_EKPI wraps an ESV as a table row that
 * renders an existence cell plus seven score cells, and T_EKPI is a table whose single row
 * collects accumulated rows. PrefixYear supplies a leading cell holding the target year.
 */
package jp.ac.ixteria.edb.erd;

import java.io.IOException;
import java.util.HashMap;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;

//
// ErdEKPI: 教員業績報告書（EKPI）のデータ管理
//
public class ErdEKPI{
    /**
     * A score plus the number of people behind it; e.g. 3.0 and 5.0 accumulated give count 2 and
     * value 8.0, and average turns that into 4.0.
     */
    static class ESF{
        //人数を数える
        int count=0;
        boolean empty;
        double value;
        /**
         * Invalid text leaves the field as it was, so a fresh ESF keeps count 0 and adds nothing
         * to sums or divisors.
         */
        public void set(String text){
            if(TextUtility.textIsValid(text)){
                count=1;
                empty=false;
                value=TextUtility.textToReal(text);
            }
        }
        public void copyFrom(ESF v){
            count=v.count;
            empty=v.empty;
            value=v.value;
        }
        public void accumulate(ESF v){
            count+=v.count;
            // Stays true only if both sides were empty.
            empty=empty && v.empty;
            value+=v.value;
        }
        public void average(){
            // With count 0 the value is left unchanged, which avoids dividing by zero.
            if(count>0){
                value/=count;
            }
        }
    }
    /**
     * One teacher's row from the sheet, with identity fields and seven scores; accumulate merges
     * only exist and the scores, so the identity fields keep whatever this instance already held.
     */
    static class ESV{
        EdbEID eid=EdbEID.NULL;
        String aituid;
        String pin;
        String name;
        String affiliation;
        String title;
        boolean exist;
        ESF v_education=new ESF();
        ESF v_research=new ESF();
        ESF v_social_contribution=new ESF();
        ESF v_management=new ESF();
        ESF v_support=new ESF();
        ESF v_diagnosis=new ESF();
        ESF v_total=new ESF();
        public void copyFrom(ESV v){
            eid=v.eid;
            aituid=v.aituid;
            pin=v.pin;
            name=v.name;
            affiliation=v.affiliation;
            title=v.title;
            exist=v.exist;
            v_education.copyFrom(v.v_education);
            v_research.copyFrom(v.v_research);
            v_social_contribution.copyFrom(v.v_social_contribution);
            v_management.copyFrom(v.v_management);
            v_support.copyFrom(v.v_support);
            v_diagnosis.copyFrom(v.v_diagnosis);
            v_total.copyFrom(v.v_total);
        }
        public void accumulate(ESV v){
            // Once any merged row was submitted, exist stays true.
            if(v.exist) exist=true;
            v_education.accumulate(v.v_education);
            v_research.accumulate(v.v_research);
            v_social_contribution.accumulate(v.v_social_contribution);
            v_management.accumulate(v.v_management);
            v_support.accumulate(v.v_support);
            v_diagnosis.accumulate(v.v_diagnosis);
            v_total.accumulate(v.v_total);
        }
        //各項目を集計した人数で平均する
        public void divideBy(double num){
            // Each field is averaged over its own contributor count through ESF.average.
            ESF[] vs=new ESF[]{
                v_education,v_research,v_social_contribution,v_management,v_support,v_diagnosis,
                v_total
            };
            for(ESF v:vs){
                v.average();
            }
        }
    }
    /**
     * Returns the cell text, or dv when getValue yields null or a null object.
     */
    private static String getEKPIValue(USS.USheet us,USS.URow ur,String name,String dv){
        UObject uo=ur.getValue(us,name);
        return uo!=null&&!uo.isNull()?uo.getText():dv;
    }
    /**
     * Same lookup as above, with the text parsed by TextUtility.textToReal.
     */
    private static double getEKPIValue(USS.USheet us,USS.URow ur,String name,double dv){
        UObject uo=ur.getValue(us,name);
        return uo!=null&&!uo.isNull()?TextUtility.textToReal(uo.getText()):dv;
    }
    /**
     * Filled by load; a later row with the same EID or personal number replaces the earlier entry.
     */
    HashMap<EdbEID,ESV> m_eid_to_esvalue=new HashMap<>();
    HashMap<String,ESV> m_pin_to_esvalue=new HashMap<>();
    //集計シートを読み込んで情報を保持する
    public boolean load(USS uss)throws UTLFException,IOException{
        // Only the sheet named 集計 is read; false tells the caller nothing was loaded.
        USS.USheet usheet=uss.getSheet("集計");
        if(usheet==null){
            //集計シートがなければ中断
            return false;
        }
        for(USS.URow urow:usheet.getRows()){
            ESV esv=new ESV();
            //EID,AIT,個人番号,氏名,所属,提出,職名,教育,研究,社会貢献,組織運営,支援業務,診療活動,合計
            String s=getEKPIValue(usheet, urow, "EID", "");
            // Rows without an EID are skipped entirely and appear in neither map.
            if(!TextUtility.textIsValid(s)){
                continue;
            }
            esv.eid=new EdbEID(TextUtility.textToInteger(s));
            esv.aituid=getEKPIValue(usheet, urow, "AIT", "");
            esv.pin=getEKPIValue(usheet, urow, "個人番号", "");
            esv.name=getEKPIValue(usheet, urow, "氏名", "");
            esv.affiliation=getEKPIValue(usheet, urow, "所属", "");
            esv.title=getEKPIValue(usheet, urow, "職名", "");
            // Only the exact text 有 counts as submitted.
            esv.exist="有".equals(getEKPIValue(usheet, urow, "提出", ""));
            // A submitter with a blank score cell gets "0", which set turns into count 1 and value
            // 0, so they count in averages. A non-submitter gets "", which set ignores, so they
            // add nothing.
            String default_value=esv.exist?"0":"";
            esv.v_education.set(getEKPIValue(usheet, urow, "(1) 教育", default_value));
            esv.v_research.set(getEKPIValue(usheet, urow, "(2) 研究", default_value));
            esv.v_social_contribution.set(getEKPIValue(usheet, urow, "(3) 社会貢献", default_value));
            esv.v_management.set(getEKPIValue(usheet, urow, "(4) 組織運営", default_value));
            esv.v_support.set(getEKPIValue(usheet, urow, "(5) 支援業務", default_value));
            esv.v_diagnosis.set(getEKPIValue(usheet, urow, "(6) 診療活動", default_value));
            esv.v_total.set(getEKPIValue(usheet, urow, "合計", default_value));
            m_eid_to_esvalue.put(esv.eid, esv);
            //個人番号があるときは個人番号でも引けるようにする
            if(TextUtility.textIsValid(esv.pin)){
                m_pin_to_esvalue.put(esv.pin, esv);
            }
        }
        return true;
    }
    /**
     * The order matches the cells that createCells emits: the existence cell first, then the six
     * category scores, then the total.
     */
    private static ErdTable.ColumnDescription ekpiColumns[]=new ErdTable.ColumnDescription[]{
        //列項目リスト
        new ErdTable.ColumnDescription(
                "EKPI(有無)","EKPIの有無","教員業績報告書",EdbDoc.TextAlign.Center),
        new ErdTable.ColumnDescription(
                "EKPI(教育)","EKPIの教育のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
        new ErdTable.ColumnDescription(
                "EKPI(研究)","EKPIの研究のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
        new ErdTable.ColumnDescription(
                "EKPI(社会貢献)","EKPIの社会貢献のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
        new ErdTable.ColumnDescription(
                "EKPI(組織運営)","EKPIの組織運営のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
        new ErdTable.ColumnDescription(
                "EKPI(支援業務)","EKPIの支援業務のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
        new ErdTable.ColumnDescription(
                "EKPI(診療活動)","EKPIの診療活動のポイント","教員業績報告書",EdbDoc.TextAlign.Right),
        new ErdTable.ColumnDescription(
                "EKPI(合計)","EKPIの合計","教員業績報告書",EdbDoc.TextAlign.Right)
    };
    /**
     * A table row backed by an ESV; duplicate and copyFrom copy values, so summing into a copy
     * leaves the source row unchanged.
     */
    static class RD_EKPI extends ErdTable.RowData<RD_EKPI>{
        ESV value=new ESV();
        void copyFrom(ESV v){value.copyFrom(v);}
        void copyFrom(RD_EKPI rd){
            value.copyFrom(rd.value);
        }
        RD_EKPI duplicate(){
            RD_EKPI r=new RD_EKPI();r.copyFrom(this);return r;
        }
        void accumulate(RD_EKPI r){
            value.accumulate(r.value);
        }
        void divideBy(double num){
            value.divideBy(num);
        }
        EdbDoc.Container createCells(){
            EdbDoc.Container container=new EdbDoc.Container();
                // A row whose value has no valid EID gets a blank existence cell.
                if(value.eid.isValid()){
                    container.add(EdbDoc.createCell(value.exist?"有":"無",EdbDoc.TextAlign.Center));
                }else{
                    container.add(EdbDoc.createCell());
                }
                for(ESF v:new ESF[]{
                    value.v_education,value.v_research,value.v_social_contribution,value.v_management,value.v_support,value.v_diagnosis,value.v_total}){
                    // When exist is false, every score cell is blank and centered, whatever values
                    // were accumulated.
                    if(!value.exist){
                        //提出なしのとき
                        container.add(EdbDoc.createCell("",EdbDoc.TextAlign.Center));
                    }else if(!v.empty){
                        container.add(EdbDoc.createCell(new EdbDoc.RealText(3,v.value),EdbDoc.TextAlign.Right));
                    }else{
                        //値が空のとき
                        container.add(EdbDoc.createCell("",EdbDoc.TextAlign.Right));
                    }
                }
            return container;
        }
        /**
         * A row counts as empty when no submitted record has contributed to it.
         */
        boolean isEmpty(){return !value.exist;}
    }
    /**
     * Its rowData starts as an empty RD_EKPI, and rows added through accumulate are summed into
     * it.
     */
    static class T_EKPI extends ErdTable<RD_EKPI>{
        final RD_EKPI rowData=new RD_EKPI();
        RD_EKPI getRD(){return rowData;}
        T_EKPI(ErdTable.Type t,ErdTable.TColumns p){
            super(t,p,ekpiColumns);
        }
        T_EKPI(ErdTable.Type t,ErdTable.TColumns p,RD_EKPI rd){
            // Copies rd's values, so later accumulate calls on this table do not change rd.
            this(t,p);rowData.copyFrom(rd);
        }
        /**
         * The copy keeps the type, the prefix columns and the current running row.
         */
        T_EKPI duplicate(){return new T_EKPI(type,prefixColumns,rowData);}
        void accumulate(RD_EKPI rd){rowData.accumulate(rd);}
    }
    /**
     * A single prefix column for the target year.
     */
    static ErdTable.TColumns erd_yearColumns=new ErdTable.TColumns(
            new ErdTable.ColumnDescription("年度","対象年度",""));
    static class PrefixYear implements ErdTable.DataProvider{
        String year;
        PrefixYear(String y){year=y;}
        /**
         * Ignores link and anc and emits only the year text, centered.
         */
        public EdbDoc.Container createTablePrefix(String link,String anc){
            return EdbDoc.createCell(year,EdbDoc.TextAlign.Center);
        }
    }
}
