package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.ixteria.db.common.ChronoUtility;
import jp.ac.ixteria.db.common.TaskWorkers;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.common.XMLUtility;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.db.utlf.content.UString;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;
import jp.ac.ixteria.edb.tuple.EdbTitle;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Supplies one organization's data to ErdTable, builds its XML and runs the extra per-organization
 * outputs through AdditionalInformationMaker.
 */
public class ErdOrganization implements ErdTable.DataProvider{
    EdbOrganization organization;
    public ErdPage myPage;
    
    Map<EdbEID,ErdOrganization> hm_children_info;
    Map<EdbEID,ErdOrgPerson> hm_person_info;
    
    /**
     * Writes this organization, its parent, its children and its persons as XML and returns the
     * result of xml_write_sax. With a null organization only the root with its "generated" stamp
     * is written.
     */
    private boolean createOrganizataionXML(Writer wr){
        StringBuilder reciever=new StringBuilder();
        // (*def)document
        Document document=XMLUtility.xmlCreateBuilder(true,true,false,null).newDocument();
        // The DOCTYPE is added only when a DTD is configured. It must be appended before the root
        // element, because DOM allows no doctype after the document element.
        if(TextUtility.textIsValid(ErdCommon.erd_organizationDTD)){
            DOMImplementation impl=document.getImplementation();
            if(impl!=null) document.appendChild(impl.createDocumentType("organization",null,ErdCommon.erd_organizationDTD));
        }
        // (*def)root-node (organization)
        Element root=document.createElement("organization");
        document.appendChild(root);
        root.setAttribute("generated",ChronoUtility.dateTimeToISO8601(ChronoUtility.nowAsUTCDateTime(),true));
        if(organization!=null){
            Element item;
            createOrganizataionXML_organization(root,document);
            if(organization.getParent().isValid()){
                item=document.createElement("parent");
                ErdCommon.erdXML_createElement(item,document,"EID",organization.getParent());
                // Empty elements are left out, here and for child and person, so the XML never
                // holds bare tags.
                if(item.hasChildNodes()) root.appendChild(item);
            }
            if(!hm_children_info.isEmpty()){
                for(ErdOrganization corg:hm_children_info.values()){
                    item=document.createElement("child");
                    corg.createOrganizataionXML_organization(item,document);
                    if(item.hasChildNodes()) root.appendChild(item);
                }
            }
            if(!hm_person_info.isEmpty()){
                EdbEID title_eid;
                for(ErdOrgPerson cop:hm_person_info.values()){
                    Element elem_person=document.createElement("person");
                    cop.erdPerson.createOrganizataionXML_person(elem_person,document);
                    title_eid=cop.getPresentTitle();
                    if(title_eid.isValid()){
                        EdbTitle title=ErdCommon.erdMgr.getEDB().getTuple(EdbTitle.class,title_eid);
                        if(title!=null){
                            // Only the first "@.name" datum of the title is used.
                            Iterator iterator=title.iterable("@.name").iterator();
                            if(iterator.hasNext()){
                                EdbDatum datum=(EdbDatum)iterator.next();
                                ErdCommon.erdXML_createMultilingualElement(elem_person,document,"title",title_eid,datum.getUsableEnglish(),datum.getUsableJapanese(),datum.getUsablePronounce());
                            }
                        }
                    }
                    if(elem_person.hasChildNodes()) root.appendChild(elem_person);
                }
            }
        }
        return (XMLUtility.xml_write_sax(document,wr,true,true));
    }
    
    /**
     * For the top organization, children listed in the layer-1 order come first in that order. The
     * rest follow in map order. Listed EIDs that are not children are skipped. A null organization
     * gives an empty list.
     */
    List<ErdOrganization> getChildren(){
        var list=new ArrayList<ErdOrganization>();
        if(organization==null) ;
        else if(organization.eid().equals(ErdCommon.erdMgr.getTopOrganization())){
            var order=ErdCommon.erdMgr.getLayer1ListingOrder();
            for(var eid:order){
                var o=hm_children_info.get(eid);
                if(o!=null) list.add(o);
            }
            for(var eid:hm_children_info.keySet()){
                if(order.contains(eid)) continue;
                list.add(hm_children_info.get(eid));
            }
        }else{
            list.addAll(hm_children_info.values());
        }
        return list;
    }
    /**
     * Walks depth first and puts each child before its own descendants. With layers=2 it reaches
     * three levels below this organization. With 0 or a negative value it returns only the
     * children.
     */
    List<ErdOrganization> getDescendant(int layers){
        var list=new ArrayList<ErdOrganization>();
        for(var child:getChildren()){
            list.add(child);
            if(layers>0) list.addAll(child.getDescendant(layers-1));
        }
        return list;
        
    }
    class AdditionalInformationMaker extends TaskWorkers{
        ErdOrganization org;
        AdditionalInformationMaker(ErdOrganization o){
            super(8);
            org=o;
        }
        ErdOrganization getOrganization(){
            return org;
        }
        List<ErdOrganization> getChildren(){
            return org.getChildren();
        }
        List<ErdOrganization> getDescendant(){
            return org.getDescendant(2);
        }
        public void execute(ErdCommon.ErdMgr erd){
            try{
                // 01: 個人情報関係
                List<USS.Saver> savers=new ArrayList<>();
                if(ErdCommon.erd_makeOrganizationPersonList){
                    // 個別組織一覧
                    File orgDir=new File(ErdCommon.erdMgr.getStoreDir(),ErdOrganization.this.myPage.getDir());
                    savers.addAll(ErdOrganization.this.makeOrganizationPersonList(orgDir,ErdCommon.PersonListType.Basic));
                    savers.addAll(ErdOrganization.this.makeOrganizationPersonList(orgDir,ErdCommon.PersonListType.Extension));
                    // The academic profile list is made only for the top organization.
                    if(getOrganization().organization.eid().equals(erd.getTopOrganization())){
                        savers.addAll(ErdOrganization.this.makeOrganizationPersonList(orgDir,ErdCommon.PersonListType.AcademicProfile));
                    }
                    startWorker((new SpecialEditionPageMaker(orgDir,"dataset"))::execute,this);
                    startWorker((new OrganizationLectureListMaker(orgDir, "lecture"))::execute,this);
                    startWorker((new OrganizationLectureList2Maker(orgDir, "lecture2"))::execute,this);
                    startWorker((new OrganizationLectureList3Maker(orgDir, "lecture3"))::execute,this);
                    if(getOrganization().organization.eid().equals(erd.getTopOrganization())){
                        if(savers!=null){
                            // Before the top-organization-only outputs below run, every pending
                            // spreadsheet save and every worker must finish. Resetting savers
                            // stops the final wait from waiting on the same savers again.
                            USS.waitForSpreadSheetSavers(savers);
                            savers=new ArrayList<>();
                        }
                        this.waitForWorkers();
                        if(ErdCommon.erd_TELVABEX) new JUIR(ErdCommon.dir_TELVABEX).execute(this,ErdCommon.erdMgr.getTimespan().getDateFrom().getFiscalYear());
                        if(ErdCommon.erd_ScopusMasterlist) new ScopusMasterlist(orgDir,"scopus-masterlist","scopus-organization","scopus-cluster").execute(this);
                        if(ErdCommon.erd_KakenList) new KakenList(orgDir,"kaken-list").execute(this);
                        if(ErdCommon.erd_ProjectList) new ProjectList(orgDir,"project-list").execute(this);
                    }
                }
                if(ErdCommon.erd_makeForEstablishCouncil){
                    EdbDate establishDate=new EdbDate(2026,4,1);
                    Map<String,String> accessSet=new HashMap<>();
                    File orgDir=new File(ErdCommon.erdMgr.getStoreDir(),ErdOrganization.this.myPage.getDir());
                    savers.addAll(ErdOrganization.this.makeForEstablishCouncil(orgDir,establishDate));
                    File profileDir=new File(orgDir,"profile-for-establish-council");
                    profileDir.mkdir();
                    // Only valid EIDs are taken, in person order, that belong to this organization
                    // and are teachers.
                    for(EdbEID eid:ErdCommon.erdMgr.getPersonOrder(true)){
                        if(!eid.isValid()) continue;
                        if(!ErdOrganization.this.hm_person_info.containsKey(eid)) continue;
                        ErdOrgPerson op=ErdOrganization.this.hm_person_info.get(eid);
                        if(op==null) continue;
                        ErdPerson p=op.erdPerson;
                        if(!ErdCommon.erdMgr.isTeacher(p.person)) continue;
                        // fn0 is also stored as a key of its own. Files found later that carry the
                        // same EID but a different name can then inherit its reader list.
                        String fn0="教員個人調書"+"-"+p.person.eid()+"-";
                        String fn=fn0+p.getNameJapanese().replaceAll(" ","");
                        File filename=new File(profileDir,fn);
                        p.makeProfileForEstablishCouncil(this,filename,establishDate);
                        // The set merges duplicate "AIT" UIDs found across all expanded person
                        // entries.
                        Set<String> uids=new HashSet<>();
                        for(EdbEID e:p.person.getExpand()){
                            EdbPerson person=ErdCommon.erdMgr.getEDB().getPerson(e);
                            if(person==null) continue;
                            for(UString uo:ErdCommon.erd_edb2aitDict.getNodeObjectList(UString.class,new UPath(person.getUID(), "AIT"))){
                                String uid=uo.getText();
                                if(TextUtility.textIsValid(uid)) uids.add(uid);
                            }
                        }
                        // The result is "@MY" followed by comma-separated UIDs, e.g. "@MY,u1,u2".
                        // With no UIDs it stays "@MY".
                        String reader="@MY";
                        for(String uid:uids){
                            reader+=","+uid;
                        }
                        accessSet.put(fn+".xls",reader);
                        accessSet.put(fn+".rtf",reader);
                        accessSet.put(fn+".docx",reader);
                        accessSet.put(fn0,reader);
                    }
                    // The directory is listed only after the workers finish, so files they write
                    // into profileDir are included.
                    this.waitForWorkers();
                    String list[]=profileDir.list();
                    if(list!=null){
                        for(String ext:new String[]{".xls",".rtf",".docx"}){
                            // Files not named exactly as computed above take their reader list
                            // from the EID in the name. When no prefix entry exists they get
                            // "@MY".
                            Pattern filename_pattern=Pattern.compile("^教員個人調書"+"-([0-9]*)-.*"+ext+"$");
                            for(String fn:list){
                                String reader="@MY";
                                if(!fn.startsWith("教員個人調書"+"-")) continue;
                                if(!fn.endsWith(ext)) continue;
                                // Entries already set from the person loop are kept as they are.
                                if(accessSet.containsKey(fn)) continue;
                                Matcher m=filename_pattern.matcher(fn);
                                if(m.matches()&&m.groupCount()>=1){
                                    String fn0="教員個人調書"+"-"+m.group(1)+"-";
                                    String rdr=accessSet.get(fn0);
                                    if(TextUtility.textIsValid(rdr)){
                                        reader=rdr;
                                    }
                                }
                                accessSet.put(fn,reader);
                            }
                        }
                    }
                    File uss_file=new File(profileDir,"@T73アクセス");
                    EdbPrint uss=EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(),"SPREADSHEET",EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(),new EdbDocUSS()));
                    uss.printStart("アクセス");
                    uss.tableStart(0,0);
                    uss.print(EdbDoc.createTableTitle("アクセス"));
                    EdbDoc.Container row=EdbDoc.createTableRow();
                    for(String cn:new String[]{"FILE/FOLDER","書グループ","読グループ","事務外読グループ","事務外閲覧"}){
                        row.add(EdbDoc.createCell(cn));
                    }
                    uss.print(row.enclosedBy(EdbDoc.CT.TableHead));
                    EdbDoc.Container body=EdbDoc.createTableBody();
                    // The rows are sorted by file name. The fn0 prefix keys have no extension, so
                    // the filter below drops them.
                    list=accessSet.keySet().toArray(new String[0]);
                    if(list!=null) Arrays.sort(list);
                    for(String fn:list){
                        if(!fn.startsWith("教員個人調書"+"-")) continue;
                        if(!fn.endsWith(".xls")&&!fn.endsWith(".rtf")&&!fn.endsWith(".docx")) continue;
                        EdbDoc.Container row1=EdbDoc.createTableRow();
                        row1.add(EdbDoc.createCell(fn));
                        // The write group and outside-office view columns stay empty. The read and
                        // outside-office read columns get the same reader list.
                        row1.add(EdbDoc.createCell());
                        String reader=accessSet.get(fn);
                        if(!TextUtility.textIsValid(reader)) reader="@MY";
                        row1.add(EdbDoc.createCell(reader));
                        row1.add(EdbDoc.createCell(reader));
                        row1.add(EdbDoc.createCell());
                        body.add(row1);
                    }
                    uss.print(body);
                    uss.tableEnd();
                    uss.printEnd();
                    savers.addAll(((EdbDocUSS)(uss.getDoc().getEngine())).getUSS().saveSpreadSheets(uss_file,2,false));
                    startWorker((new SpecialEditionPageMaker(orgDir,"dataset-lecture-list"))::execute,this);
                }
                // The final waits make sure all spreadsheets and workers have finished before
                // execute returns.
                if(savers!=null) USS.waitForSpreadSheetSavers(savers);
                this.waitForWorkers();
            }catch(IOException ex){
                System.err.println(ex);
            }
        }
    }
    /**
     * Builds the ancestor path of an organization for an index. The top organization is never
     * included. Japanese gives "Grandparent Parent Child", and English gives "Child, Parent,
     * Grandparent." An invalid or unknown EID, or the top organization itself, gives an empty
     * container.
     */
    private static EdbDoc.Content erd_organization_create_upper_for_index(EDB edb,EdbEID eid,boolean japanese){
        EdbOrganization organization=null;
        EdbEID parent=EdbEID.NULL;
        EdbDoc.Container container=new EdbDoc.Container();
        if(!eid.isValid()) return container;
        organization=edb.getOrganization(eid);
        if(organization==null) return container;
        if(eid.equals(ErdCommon.erdMgr.getTopOrganization())) return container;
        parent=organization.getParent();
        // Stopping at the top organization keeps its name out of every path.
        if(parent.equals(ErdCommon.erdMgr.getTopOrganization())) parent=EdbEID.NULL;
        EdbDoc.Content parent_content=null;
        if(parent.isValid()) parent_content=erd_organization_create_upper_for_index(edb,parent,japanese);
        EdbCaption cap=organization.getCaption(2);
        if(japanese){
            container.add(new EdbDoc.Text(cap.getMainJapanese()));
        }else{
            String n=cap.getMainEnglish();
            // Falls back to the Japanese name when there is no English one.
            container.add(new EdbDoc.Text((TextUtility.textIsValid(n)?n:cap.getMainJapanese())));
        }
        if(japanese){
            if(parent.isValid()) return new EdbDoc.Container(parent_content,EdbDoc.Text.Space,container);
        }else{
            if(parent.isValid()) return new EdbDoc.Container(container,new EdbDoc.Text(", "),parent_content);
            // Only the outermost ancestor reaches this line, so the English path ends with a
            // single period.
            container.add(new EdbDoc.Text("."));
        }
        return container;
    }
}
// end of ErdOrganization.java
