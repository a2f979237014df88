/*
 * Describes one output column of works data, which may be nested under an upper column, and
 * renders rows and a table that document the columns for HTML output. Full names and sources are
 * resolved by walking up the chain of upper columns.
 */
package jp.ac.ixteria.edb.works;

import java.util.ArrayList;

import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbDoc;

/**
 * 業績欄
 *
 */
public class WorksColumn {

    private WorksColumn upper=null;
    public WorksColumn getUpper(){return upper;}
    /**
     * 名称
     */
    private String name="";
    /**
     * 情報源
     */
    private String source;
    public String getName(){return name;}
    public String getFullName(){
        // Builds the dotted path from the root; e.g. a column "b" under a column "a" gives "a.b".
        if(upper!=null) return upper.getFullName()+"."+name;
        else return name;
    }
    public String getSource(){
        // Uses this column's source when it is valid text or when there is no upper column;
        // otherwise it takes the upper column's resolved source, so the first valid source up the
        // chain wins.
        return TextUtility.textIsValid(source)||upper==null?source:upper.getSource();
    }
    /**
     * 説明
     */
    private String description="";
    public String getDescription(){return description;}
    /**
     * 説明（詳細）
     */
    private StringBuilder detail=new StringBuilder();
    public CharSequence getDetail(){return detail;}
    /**
     * Appends with no separator; a call with a single String argument resolves to this overload,
     * not the varargs one.
     */
    public WorksColumn addDetail(String s){
        detail.append(s);
        return this;
    }
    public WorksColumn addDetail(String... ss){
        for(String s:ss){
            // A newline goes only between entries, never before the first text of the detail.
            if(TextUtility.textIsValid(detail)) detail.append("\n");
            detail.append(s);
        }
        return this;
    }
    /**
     * HTML出力時の属性
     */
    ArrayList<EdbDoc.Attribute> attributes=new ArrayList<>();
    /**
     * Returns a new array on each call, so changing it does not alter the stored list.
     */
    public EdbDoc.Attribute[] getAttributes(){return attributes.toArray(new EdbDoc.Attribute[0]);}
    public WorksColumn(WorksColumn u,String n,String d,String s){
        upper=u;
        name=n;
        description=d;
        source=s;
    }
    public WorksColumn(WorksColumn u,String n,String d,String s, EdbDoc.Attribute... attrs){
        this(u,n,d,s);
        for(EdbDoc.Attribute o : attrs) attributes.add(o);
    }
    public WorksColumn(String n,String d,String s, EdbDoc.Attribute... attrs){
        this(null,n,d,s,attrs);
    }
    /**
     * HTMLにおける説明・表示記述を作成
     *
     */
    public EdbDoc.Content createDescription(){
        return EdbDoc.createTableRow().add(
                EdbDoc.createCell(getFullName(),EdbDoc.CellType.Header),
                EdbDoc.createCell(description),
                EdbDoc.createCell(detail,EdbDoc.TextSize.p80),
                EdbDoc.createCell(getSource())
        );
    }
    /**
     * HTMLにおける説明・表示記述ヘッダーを作成
     *
     */
    public static EdbDoc.Content createDescriptionHeader(){
        return EdbDoc.createTableRow().add(
                EdbDoc.createCell("名前"),
                EdbDoc.createCell("説明"),
                EdbDoc.createCell("説明（詳細）"),
                EdbDoc.createCell("情報源")
        );
    }
    /**
     * HTMLにおける説明・表示記述を対象とするHTML要素を作成
     *
     * @param title HTML表のタイトル
     * @param columnss 対象WorksColumnの配列 (nullの場合はその部分をスキップ)
     * @return 生成されたEdbDoc
     */
    public static EdbDoc.Content createDescriptionTable(String title,WorksColumn[]... columnss){
        EdbDoc.Container body=EdbDoc.createTableBody();
        for(WorksColumn[] columns : columnss){
            // A null group is skipped; rows follow the order of the groups and then of the columns
            // within each group.
            if(columns==null) continue;
            for(WorksColumn wc : columns){
                body.add(
                        wc.createDescription()
                );
            }
        }
        return EdbDoc.createTable().add(
                EdbDoc.createTableTitle(title),
                createDescriptionHeader().enclosedBy(EdbDoc.CT.TableHead),
                body
        );
    }
}
