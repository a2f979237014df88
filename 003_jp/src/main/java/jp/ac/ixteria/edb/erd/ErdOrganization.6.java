package jp.ac.ixteria.edb.erd;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import jp.ac.ixteria.db.logistics.PA;
import jp.ac.ixteria.db.media.EdbDocUSS;
import jp.ac.ixteria.db.media.USS;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.tuple.EdbOrganization;

/**
 * 組織管理
 */
public class ErdOrganization implements ErdTable.DataProvider {
    EdbOrganization organization;
    String name_ja;
    /**
     * Child organizations, keyed by EID. Only their name_ja and member maps are read here.
     */
    Map<EdbEID, ErdOrganization> hm_children_info;
    /**
     * Members of this organization, keyed by EID. Only keys that are present and have non-null
     * values produce rows.
     */
    Map<EdbEID, ErdOrgPerson> hm_person_info;

    List<USS.Saver> makeForEstablishCouncil(File dir, EdbDate establishDate) throws IOException {
        // The spreadsheet is built through an EdbDocUSS engine.
        EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(), "SPREADSHEET", EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
        ecuss.printStart("教員調書");
        // The first table explains each column of the second table, so both must change together.
        // Bracketed 〔〕 columns are marked as not part of the form.
        ecuss.tableStart(0, 0);
        ecuss.print(EdbDoc.createTableTitle("説明"));
        ecuss.print(EdbDoc.createTableRow().add(EdbDoc.createCell("項目"), EdbDoc.createCell("説明"), EdbDoc.createCell("情報源")).enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("（教員リスト）"), EdbDoc.createCell("EDBの組織情報に登録されている教員をリストアップ．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("（並び順）"), EdbDoc.createCell("読みの50音順で記載．（職位，年齢でのソーティングは行なっていない．）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔EID〕"), EdbDoc.createCell("（調書にはない）EDBの個人識別子")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("調書番号"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("専任等区分"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("職位"), EdbDoc.createCell("EDBに登録されている現在の肩書を記載．")));
        // The appointment month text is built from establishDate.
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("フリガナ\n氏名\n〈就任（予定）年月〉"), EdbDoc.createCell("EDBに登録されている氏名読みを記載．\nEDBに登録されている氏名を記載．（旧姓使用等のチェックはしていない．）\n〈就任（予定）年月〉は「" + establishDate.toJEraYearString() + establishDate.month() + "月」固定．")));
        // The age text names establishDate's month and day as the reference date.
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("年齢"), EdbDoc.createCell("人事システムに登録さている生年月日から" + establishDate.toJEraYearString() + establishDate.month() + "月" + establishDate.day() + "日現在の満年齢を導いて記載．\n完成年度前退職に必要な「（高）」のチェックはしていない．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("保有学位等"), EdbDoc.createCell("EDBに登録されている学位を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔専門分野〕"), EdbDoc.createCell("（調書にはない）EDBに登録されている専門分野を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("月額基本給（千円）"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("担当授業科目の名称"), EdbDoc.createCell("教務システムに登録されている本年度の担当科目を記載．\nカリキュラムに対する抽出でないことから，新旧カリキュラムが混在する場合には，過不足があると予想される．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("配当年次"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("担当単位数"), EdbDoc.createCell("教務システムに科目情報の単位数を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔適用入学年度〕"), EdbDoc.createCell("（調書にはない）教務システムの科目情報にある適用入学年度を記載．適用入学年度の終りがある場合，旧カリキュラム科目の可能性がある．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("年間開講数"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("現職\n（就任年月）"), EdbDoc.createCell("現在の所属および職位を記載．\n就任年月日は人事システムの現機関発令年月日または任用年月日を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("申請に係る大学等の職務に従事する週当たり平均日数"), EdbDoc.createCell("（空欄）")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔所属〕"), EdbDoc.createCell("整理用（調書にはない）．EDBに登録されている下位の組織名を記載．")));
        body.add(EdbDoc.createTableRow().add(EdbDoc.createCell("〔氏名読み〕"), EdbDoc.createCell("整理用（調書にはない）．EDBに登録されている氏名の読みを記載．")));
        ecuss.print(body);
        ecuss.tableEnd();
        ecuss.tableStart(0, 0);
        ecuss.print(EdbDoc.createTableTitle("教員調書"));
        ecuss.print(EdbDoc.createTableRow()
                .add(
                        EdbDoc.createCell("〔EID〕"),
                        EdbDoc.createCell("調書\n番号"),
                        EdbDoc.createCell("専任等\n区　分"),
                        EdbDoc.createCell("職位"),
                        EdbDoc.createCell("フリガナ\n氏名\n〈就任（予定）年月〉"),
                        EdbDoc.createCell("年齢"),
                        EdbDoc.createCell("保有\n学位等"),
                        EdbDoc.createCell("〔専門分野〕"),
                        EdbDoc.createCell("月　額\n基本給\n（千円）"),
                        EdbDoc.createCell("担当授業科目の名称"),
                        EdbDoc.createCell("配当\n年次"),
                        EdbDoc.createCell("担当\n単位数"),
                        EdbDoc.createCell("〔適用入学年度〕"),
                        EdbDoc.createCell("年　間\n開講数"),
                        EdbDoc.createCell("現　職\n（就任年月）"),
                        EdbDoc.createCell("申請に係る大学等\nの職務に従事する\n週当たり平均日数"),
                        EdbDoc.createCell("〔所属〕"),
                        EdbDoc.createCell("〔氏名読み〕")
                ).enclosedBy(EdbDoc.CT.TableHead)
        );
        body = EdbDoc.createTableBody();
        String orgname = organization.makeCaption(8);
        for (EdbEID eid : ErdCommon.erdMgr.getPersonOrder(true)) {
            // The global person order is filtered down to valid EIDs that belong to this
            // organization, so rows keep that order.
            if (!eid.isValid() || !hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            // A key may be present with a null value, so containsKey alone is not enough.
            if (op == null) continue;
            ErdPerson p = op.erdPerson;
            // Members who are not teachers are left out of the form.
            if (!ErdCommon.erdMgr.isTeacher(p.person)) continue;
            EdbDoc.Container row = EdbDoc.createTableRow();
            row.add(EdbDoc.createCell("" + eid.get()));
            row.add(EdbDoc.BlankCell);
            row.add(EdbDoc.BlankCell);
            // The returned content must fill exactly the twelve header columns from 職位 through 現職.
            // The row also holds EID, two blanks before it, one blank after it for the weekly-days
            // column, then 所属 and 氏名読み, for 18 cells in all.
            row.add(p.createForEstablishCouncil(ecuss, establishDate, "サンプル学園 " + orgname));
            row.add(EdbDoc.BlankCell);
            StringBuilder sb = new StringBuilder();
            String delim = "";
            // The affiliation cell lists, one per line, every child organization whose members
            // include this person. It is empty when there is none, and its order follows the map's
            // iteration order.
            for (ErdOrganization opage : hm_children_info.values()) {
                if (!opage.hm_person_info.containsKey(eid)) continue;
                sb.append(delim).append(opage.name_ja);
                delim = "\n";
            }
            row.add(EdbDoc.createCell(sb));
            row.add(EdbDoc.createCell(p.getNamePronounce()));
            body.add(row);
        }
        ecuss.print(body);
        ecuss.tableEnd();
        ecuss.printEnd();
        // The cast relies on the EdbDocUSS engine given when ecuss was created.
        return ((EdbDocUSS) ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(new File(dir, "for-establish-council"), 67, false);
    }

    List<USS.Saver> makeOrganizationPersonList(File dir, ErdCommon.PersonListType listType) throws IOException {
        String filename;
        switch (listType) {
            case Extension:
                filename = "person-list-ext";
                break;
            case AcademicProfile:
                filename = "person-list-academic";
                break;
            default:
                filename = "person-list";
                // Unknown list types are treated as Basic, so the later header switches and the
                // Basic-only teacher check apply to them.
                listType = ErdCommon.PersonListType.Basic;
                break;
        }
        File dst = new File(dir, filename);
        // The spreadsheet is built through an EdbDocUSS engine.
        EdbPrint ecuss = EdbPrint.getInstance(ErdCommon.erdMgr.getEDB(), "SPREADSHEET", EdbDoc.getInstance(ErdCommon.erdMgr.getEDB(), new EdbDocUSS()));
        ecuss.printStart("教員リスト");
        ecuss.tableStart(0, 0);
        ecuss.print(EdbDoc.createTableTitle("XXXXX"));
        EdbDoc.Container row = EdbDoc.createTableRow();
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("EID"));
                row.add(EdbDoc.createCell("個人番号"));
                row.add(EdbDoc.createCell("ERAD"));
                break;
            case AcademicProfile:
                // For AcademicProfile the 個人番号 cell is added per row when the body is built, so
                // the cells from createForPersonList must begin at EID.
                row.add(EdbDoc.createCell("個人番号"));
                row.add(EdbDoc.createCell("EID"));
                row.add(EdbDoc.createCell("ERAD"));
                row.add(EdbDoc.createCell("ixdevel"));
                row.add(EdbDoc.createCell("職種"));
                break;
            default:
                row.add(EdbDoc.createCell("AITUID"));
                row.add(EdbDoc.createCell("個人番号"));
                break;
        }
        row.add(EdbDoc.createCell("職名"));
        row.add(EdbDoc.createCell("氏名"));
        row.add(EdbDoc.createCell("ヨミガナ"));
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("氏名(英)"));
                for (String cn : new String[]{"姓(日)", "姓(英)", "姓(読)", "名(日)", "名(英)", "名(読)"})
                    row.add(EdbDoc.createCell(cn));
                // The same flag is passed to createForPersonList, which keeps the header and the
                // row cells the same width.
                if (ErdCommon.erd_special_for_directors) row.add(EdbDoc.createCell("生年月日"));
                break;
        }
        row.add(EdbDoc.createCell("旧氏名"));
        row.add(EdbDoc.createCell("所属"));
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("系"));
                break;
        }
        row.add(EdbDoc.createCell("係・講座"));
        switch (listType) {
            case Extension:
                row.add(EdbDoc.createCell("EMAIL"));
                row.add(EdbDoc.createCell("EMAIL/AIT"));
                break;
            case AcademicProfile:
                for (String cn : new String[]{"著作数", "教育課程", "授業担当", "学位", "学位名称", "学位授与組織", "学位年月日", "学位(情報源)", "学位[他]", "学位[他]名称", "学位[他]授与組織", "学位[他]年月日", "学位[他](情報源)", "分野(人事)", "分野(EDB)", "分野(KAKEN)", "分野(ixdevel)", "教育研究者総覧"})
                    row.add(EdbDoc.createCell(cn));
                break;
        }
        ecuss.print(row.enclosedBy(EdbDoc.CT.TableHead));
        EdbDoc.Container body = EdbDoc.createTableBody();
        for (EdbEID eid : ErdCommon.erdMgr.getPersonOrder(true)) {
            if (!eid.isValid() || !hm_person_info.containsKey(eid)) continue;
            ErdOrgPerson op = hm_person_info.get(eid);
            // Only full-time teachers are listed. Basic also requires isTeacher, while the other
            // types do not.
            if (op == null || !op.isFullTimeTeacher()) continue;
            ErdPerson p = op.erdPerson;
            if (listType == ErdCommon.PersonListType.Basic && !ErdCommon.erdMgr.isTeacher(p.person)) continue;
            switch (listType) {
                case AcademicProfile:
                    EdbDoc.Content cells = p.createForPersonList(listType, ErdCommon.erd_special_for_directors);
                    // One row is written per personnel id, each starting with that id's number and
                    // sharing the same cells. A person with no personnel ids gets no row, and one
                    // with two ids appears twice.
                    for (UTLFId id : p.getPersonnelIds()) body.add(EdbDoc.createTableRow().add(EdbDoc.createCell(PA.idHandler_Personnel.getPersonnelNumber(id)), cells));
                    break;
                default:
                    body.add(p.createForPersonList(listType, ErdCommon.erd_special_for_directors).enclosedBy(EdbDoc.CT.TableRow));
                    break;
            }
        }
        ecuss.print(body);
        ecuss.tableEnd();
        ecuss.printEnd();
        // The cast relies on the EdbDocUSS engine given when ecuss was created.
        return ((EdbDocUSS) ecuss.getDoc().getEngine()).getUSS().saveSpreadSheets(dst, 67, false);
    }

}
