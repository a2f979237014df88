/*
 * Builds the person index pages. Each method walks the person order from ErdCommon.erdMgr and
 * skips ids that are invalid, outside the organization or teacher set, or whose ErdPerson page was
 * not created. Index pages also insert a heading for each initial letter: kana rows in Japanese,
 * A–Z in English. All three methods follow the same order: attach the EOI, page.begin, menu,
 * header, contents div, body, page.end. makePersonIndexPage also writes LaTeX captions and person
 * macros, and adds each teacher's eid to the shared static catalogue ca_teachers.
 */
package jp.ac.ixteria.edb.erd;

import java.util.Set;

import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.doc.HTML;

public class ErdIndex {
  //教員名簿
  public static EdbCatalogue ca_teachers=new EdbCatalogue();

  //教員索引
  static void makePersonIndexPage(ErdPage page,ErdOrganization org,boolean japanese){
    // Writes the HTML index as one small inline table per letter heading and per person, and
    // writes matching \CAPTION and \PERSON lines to the LaTeX printer.
    EdbPrint ep_html=page.getHTML(japanese);
    EdbPrint ep_tex=page.getLaTeX(japanese);

    // The EOI is attached to the HTML printer only; the LaTeX printer gets none here.
    ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());//すべての発行先に同一のEOIを付加

    page.begin(japanese);

    page.menu(japanese,false);

    // cap_index0 holds the letters that are displayed and used for anchors. cap_index1 holds the
    // letters compared with the first character of each person's order string. In Japanese, index
    // i is the same kana in hiragana and in katakana; in English both names point to the same A–Z
    // array.
    int[] cap_index0,cap_index1//見出し表記と順列表記
      ;
    int cap_max;
    // With an organization, the page shows its title, menu and subheading, then a bar of jump
    // letters. Without one, it shows the upper-organization line and a header table with the
    // title, the jump bar and a language button.
    if(org!=null){
      ep_html.print(org.createPageTitle(page,japanese));//組織名
      org.makePageBodyAdditional(page,japanese);//body追加要素(JavaScriptなど)

      ep_html.print(org.createPageMenu(page,japanese));//機能メニュー表示

      //組織タイトル表示
      ep_html.print(EdbDoc.createHeading(2,page.getSubTitle(japanese)));

      ep_html.puts("<div class=\"contents\">\n");
      EdbDoc.Container div=new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents,EdbDoc.TextWeight.Bold,EdbDoc.TextSize.p200);
      if(japanese){
        // codePoints().toArray() gives one int per character, so cap_max is 48 in Japanese and 26
        // in English.
        cap_index0="あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん".codePoints().toArray();
        cap_index1=TextUtility.textHiraganaToKatakana("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん").codePoints().toArray();
      }else{
        cap_index0=cap_index1="ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray();
      }
      cap_max=cap_index0.length;

      // Each jump link targets "#" plus toHex08 of the code point. The caption cells below set
      // their id with the same toHex08 call, so both sides must keep the same format. The onclick
      // replaces the top window's location and returns false so the default link action does not
      // run.
      for(int u:cap_index0)
        div.add(new EdbDoc.Text(String.valueOf(Character.toChars(u)))
                .linkTo("#"+ErdCommon.toHex08(u),HTML.Attr.v_onclick("top.location.replace('#"+ErdCommon.toHex08(u)+"'); return false;"))
                ,EdbDoc.RawText.NewLine);

      ep_html.print(div);
    }else{
      // If the page eid is invalid, the breadcrumb is built from the top organization instead.
      ep_html.print(
        ErdOrganization.erd_organization_create_upper(ep_html,page,page.eid().isValid()?page.eid():ErdCommon.erdMgr.getTopOrganization())
        .enclosedBy(EdbDoc.CT.Block,EdbDoc.TextWeight.Bold)
      );
      EdbDoc.Container row=EdbDoc.createTableRow();
      row.add(EdbDoc.createCell(
        EdbDoc.createHeading(1,page.getTitle(japanese))
        ,EdbDoc.Attribute.NoWrap
      ));

      EdbDoc.Container cell=EdbDoc.createCell(
        HTML.Style.Width_p100,new HTML.Style("padding-left","20px"),new HTML.Style("padding-right","20px")
        ,EdbDoc.TextWeight.Bold,EdbDoc.TextSize.p200
      );
      if(japanese){
        cap_index0="あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん".codePoints().toArray();
        cap_index1=TextUtility.textHiraganaToKatakana("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん").codePoints().toArray();
      }else{
        cap_index0=cap_index1="ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray();
      }
      cap_max=cap_index0.length;

      for(int u:cap_index0)
        cell.add(new EdbDoc.Text(String.valueOf(Character.toChars(u)))
                .linkTo("#"+ErdCommon.toHex08(u),HTML.Attr.v_onclick("top.location.replace('#"+ErdCommon.toHex08(u)+"'); return false;"))
                ,EdbDoc.RawText.NewLine);

      row.add(cell);

      //言語選択ボタン
      row.add(EdbDoc.createCell(page.createLanguageButton(japanese)));
      ep_html.print(row.enclosedBy(EdbDoc.CT.Table,HTML.Style.Border_none).enclosedBy(EdbDoc.CT.Division,ErdCommon.HTML_id_header));

      if(org!=null){
        org.makePageBodyAdditional(page,japanese);//body追加要素(JavaScriptなど)
        ep_html.print(org.createPageMenu(page,japanese));//機能メニュー表示
      }

      // This contents div is closed after the person loop, together with the one opened in the
      // organization branch.
      ep_html.puts("<div class=\"contents\">\n");
    }

    // -1 means no letter heading has been printed yet; otherwise it indexes the last heading
    // emitted.
    int cap_idx=-1;

    //共通のテーブル/行
    EdbDoc.Container TABLE_Template=EdbDoc.createTable(HTML.Style.Border_none,HTML.Style.Display_inlineTable,EdbDoc.TextAlign.Top);
    EdbDoc.Container ROW_Template=EdbDoc.createTableRow(EdbDoc.TextAlign.Center,EdbDoc.TextAlign.Top);

    for(EdbEID eid:ErdCommon.erdMgr.getPersonOrder(japanese)){
      if(!eid.isValid())continue;
      if(org!=null&&!org.hm_person_info.containsKey(eid))continue;

      ErdPerson person_page=ErdPerson.createPage(eid,null,false);
      if(!person_page.page_is_created)continue;

      String order=japanese?person_page.order_ja:person_page.order_en;
      // A null or empty order gives 0, which is below every letter. When cap_idx is -1, the while
      // loop breaks at once because cap_index1[0] > 0, so such a person is listed before any
      // heading.
      char new_cap=(order!=null&&order.length()>0)?order.charAt(0):0;
      // Headings are emitted up to and including the person's initial. For example, in English
      // with cap_idx -1 and new_cap 'C', headings A, B and C are printed, then the person. A
      // second 'C' adds nothing, because 'C' < 'C' is false. A later 'F' prints D, E and F.
      // cap_idx only moves forward, so each letter appears once. In Japanese, ガ (U+30AC) lies
      // between カ and キ, so it stops before キ and is listed under カ.
      if(cap_idx<0||cap_index1[cap_idx]<new_cap){
        while(cap_idx+1<cap_max){
          if(cap_index1[cap_idx+1]>new_cap)break;
          ++cap_idx;
          int u=cap_index0[cap_idx];
          EdbDoc.Container t=TABLE_Template.duplicate()
            .add(
              ROW_Template.duplicate().add(
                EdbDoc.createCell(HTML.Attr.v_width("120"),EdbDoc.TextAlign.Center)
                .bgc(((cap_idx%2)==0)?"#e0e0ff":"#e0ffd0")
                .add(
                  new EdbDoc.Text(String.valueOf(Character.toChars(u)))
                  .add(ErdCommon.HTML_class_cap,HTML.Attr.v_id(ErdCommon.toHex08(u)))
                  ,EdbDoc.Text.NewLine
                  ,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)
                )
              )
            );
          ep_html.print(t);
          // Each letter heading is mirrored in LaTeX as \CAPTION{letter}.
          ep_tex.print(new EdbDoc.RawText("\\CAPTION{"),new EdbDoc.Text(String.valueOf(Character.toChars(u))),new EdbDoc.RawText("}%\n"));
        }
      }

      EdbDoc.Container t=TABLE_Template.duplicate()
        .add(
          ROW_Template.duplicate().add(
            EdbDoc.createCell(HTML.Attr.v_width("120"),EdbDoc.TextAlign.Center)
            .bgc(((cap_idx%2)!=0)?"#e0ffd0":"#e0e0ff")
            .add(person_page.linktoPage(page,39,japanese,(org==null||org.organization==null)?EdbEID.NULL:org.organization.eid()))
          )
        );
      ep_html.print(t);
      //教員名簿登録
      if(ErdCommon.erdMgr.isTeacher(person_page.person)){
        EdbEID e=person_page.person.eid();
        if(e!=null) synchronized(ca_teachers){
          ca_teachers.add(person_page.person.eid());
        }else System.err.println("ErdIndex.makePersonIndexPage(): eid==null : "+person_page.getNameJapanese());
      }
      // Each person gets a LaTeX comment line and a \PERSON{eid} macro, in the same order as the
      // HTML.
      ep_tex.puts("%%PERSON "+person_page.person.eid()+"\n");
      ep_tex.puts("\\PERSON{"+person_page.person.eid()+"}%\n");
    }
    // Headings for letters after the last person are still printed so that every jump link has its
    // anchor.
    while(cap_idx+1<cap_max){
      ++cap_idx;
      int u=cap_index0[cap_idx];
      EdbDoc.Container t=TABLE_Template.duplicate()
        .add(
          ROW_Template.duplicate().add(
            EdbDoc.createCell(HTML.Attr.v_width("120"),EdbDoc.TextAlign.Center)
            .bgc(((cap_idx%2)!=0)?"#e0ffd0":"#e0e0ff")
            .add(
              new EdbDoc.Text(String.valueOf(Character.toChars(u)))
              .add(ErdCommon.HTML_class_cap,HTML.Attr.v_id(ErdCommon.toHex08(u)))
              ,EdbDoc.Text.NewLine
              ,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)
            )
          )
        );
      ep_html.print(t);
      ep_tex.print(new EdbDoc.RawText("\\CAPTION{"),new EdbDoc.Text(String.valueOf(Character.toChars(u))),new EdbDoc.RawText("}%\n"));
    }
    ep_html.puts("</div>\n\n");
    page.end(japanese);
  }

  /**
   * Builds the whole list as one full-width table with one row per person. full_columns is 5 when
   * with_pc is set, otherwise 4. If print_all is set, every letter gets its own coloured heading
   * row. If not, runs of letters that have no persons are merged into one spanning row of bare
   * anchors. No LaTeX is written.
   */
  static void makePersonIndex2Page(ErdPage page,ErdOrganization org,boolean japanese,boolean print_all,boolean with_pc){
    EdbPrint ep_html=page.getHTML(japanese);

    int full_columns=with_pc?5:4;

    // As in makePersonIndexPage, only the HTML printer receives the top organization's EOI.
    ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());//すべての発行先に同一のEOIを付加

    page.begin(japanese);

    int[] cap_index0,cap_index1//見出し表記と順列表記
      ;
    if(japanese){
      cap_index0="あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん".codePoints().toArray();
      cap_index1=TextUtility.textHiraganaToKatakana("あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん").codePoints().toArray();
    }else cap_index0=cap_index1="ABCDEFGHIJKLMNOPQRSTUVWXYZ".codePoints().toArray();
    final int cap_max=cap_index0.length;

    page.menu(japanese,false);

    if(org!=null){
      ep_html.print(org.createPageTitle(page,japanese));//組織名
      org.makePageBodyAdditional(page,japanese);//body追加要素(JavaScriptなど)
      ep_html.print(org.createPageMenu(page,japanese));//機能メニュー表示

      //組織タイトル表示
      ep_html.print(EdbDoc.createHeading(2,page.getSubTitle(japanese)));

      ep_html.puts("<div class=\"contents\">\n");

      EdbDoc.Container div=new EdbDoc.Container(EdbDoc.CT.Division,HTML.Attr.Class_contents,EdbDoc.TextWeight.Bold,EdbDoc.TextSize.p200);
      for(int u:cap_index0)
        div.add(new EdbDoc.Text(String.valueOf(Character.toChars(u)))
                .linkTo("#"+ErdCommon.toHex08(u),HTML.Attr.v_onclick("top.location.replace('#"+ErdCommon.toHex08(u)+"'); return false;"))
                ,EdbDoc.RawText.NewLine);

      ep_html.print(div);
    }else{
      ep_html.print(
        ErdOrganization.erd_organization_create_upper(ep_html,page,page.eid().isValid()?page.eid():ErdCommon.erdMgr.getTopOrganization())
        .enclosedBy(EdbDoc.CT.Block,EdbDoc.TextWeight.Bold)
      );
      EdbDoc.Container row=EdbDoc.createTableRow();
      row.add(EdbDoc.createCell(
        EdbDoc.createHeading(1,page.getTitle(japanese))
        ,EdbDoc.Attribute.NoWrap
      ));

      EdbDoc.Container cell=EdbDoc.createCell(
        HTML.Style.Width_p100,new HTML.Style("padding-left","20px"),new HTML.Style("padding-right","20px")
        ,EdbDoc.TextWeight.Bold,EdbDoc.TextSize.p200
      );
      for(int u:cap_index0)
        cell.add(new EdbDoc.Text(String.valueOf(Character.toChars(u)))
                .linkTo("#"+ErdCommon.toHex08(u),HTML.Attr.v_onclick("top.location.replace('#"+ErdCommon.toHex08(u)+"'); return false;"))
                ,EdbDoc.RawText.NewLine);
      row.add(cell);

      //言語選択ボタン
      row.add(EdbDoc.createCell(page.createLanguageButton(japanese)));
      ep_html.print(row.enclosedBy(EdbDoc.CT.Table,HTML.Style.Border_none).enclosedBy(EdbDoc.CT.Division,ErdCommon.HTML_id_header));

      if(org!=null){
        org.makePageBodyAdditional(page,japanese);//body追加要素(JavaScriptなど)
        ep_html.print(org.createPageMenu(page,japanese));//機能メニュー表示
      }

      // The leading newline only separates the header markup from the contents div in the HTML
      // source.
      ep_html.puts("\n");

      //教員情報一覧
      ep_html.puts("<div class=\"contents\">\n");
    }

    int num=0;
    int cap_idx=-1;

    EdbDoc.Container table=EdbDoc.createTable(HTML.Style.Border_none,HTML.Attr.Width_p100);
    EdbDoc.Container ROW_Template=EdbDoc.createTableRow(new HTML.Attr("align","left"),new HTML.Attr("valign","top"));

    // Bit flags are ORed into the base mode so that both options can combine. For example, a
    // special edition with with_pc gives 124|0x80|0x100 = 508.
    int p_mode=124;
    if(ErdCommon.erd_specialEdition)p_mode|=0x80;
    if(with_pc)p_mode|=0x100;

    for(EdbEID eid:ErdCommon.erdMgr.getPersonOrder(japanese)){
      if(!eid.isValid())continue;
      if(org!=null&&!org.hm_person_info.containsKey(eid))continue;

      ErdPerson person_page=ErdPerson.createPage(eid,null,false);
      if(!person_page.page_is_created)continue;

      String order=japanese?person_page.order_ja:person_page.order_en;
      char new_cap=(order!=null&&order.length()>0)?order.charAt(0):0;

      if(cap_idx<0||cap_index1[cap_idx]<new_cap){
        // Unless print_all is set, letters strictly below the new initial are merged into one cell
        // that spans all columns. For example, with cap_idx -1 and new_cap 'D', A, B and C become
        // bare anchors in a single row, and D gets a full heading row in the loop below. The jump
        // links to A–C still find their ids.
        if(!print_all&&cap_idx+1<cap_max&&cap_index1[cap_idx+1]<new_cap){
          EdbDoc.Container cell=EdbDoc.createCell(1,full_columns,EdbDoc.TextAlign.Left);

          while(cap_idx+1<cap_max&&cap_index1[cap_idx+1]<new_cap){
            ++cap_idx;
            int u=cap_index0[cap_idx];
            cell.add(
              EdbDoc.createBlock(HTML.Attr.v_id(ErdCommon.toHex08(u)),ErdCommon.HTML_class_cap)
              .add(
                new EdbDoc.Text(String.valueOf(Character.toChars(u)))
              )
            );
          }

          table.add(ROW_Template.duplicate().add(cell));
          ++num;
        }
        // The heading row's trailing blank cells pad it to the column count. Only the last padding
        // cell differs between 4 and 5 columns, and it is sized 25% when with_pc is set.
        while(cap_idx+1<cap_max){
          if(cap_index1[cap_idx+1]>new_cap)break;
          ++cap_idx;
          int u=cap_index0[cap_idx];
          EdbDoc.Container row=ROW_Template.duplicate();
          row.add(
              EdbDoc.createCell(EdbDoc.TextAlign.Left)
              .bgc(((cap_idx%2)!=0)?"#e0ffd0":"#e0e0ff")
              .add(
                EdbDoc.createBlock(HTML.Attr.v_id(ErdCommon.toHex08(u)),ErdCommon.HTML_class_cap)
                .add(
                  new EdbDoc.Text(String.valueOf(Character.toChars(u)))
                )
                ,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)
              )
            ,
              EdbDoc.createCell(HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
            ,
              EdbDoc.createCell(HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
            ,
              EdbDoc.createCell(HTML.Attr.v_width(with_pc?"30%":"35%"),HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
            ,with_pc?
              EdbDoc.createCell(HTML.Attr.v_width("25%"),HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
              :null
            );
          table.add(row);
          ++num;
        }
      }//頭文字表示
      // Each person row gets a thick left border in the colour returned by titleToBackgroundColor,
      // and its background parity matches the current heading.
      EdbDoc.Container row=EdbDoc.createTableRow(
            new HTML.Style("border-top","solid 2px"),new HTML.Style("border-left","solid 10px"),new HTML.Style("border-color",person_page.titleToBackgroundColor(null)))
          .add(
              person_page.linktoPage(page,p_mode
                ,japanese
                ,(org==null||org.organization==null)?EdbEID.NULL:org.organization.eid())
          ).bgc(((cap_idx%2)!=0)?"#e0ffd0":"#e0e0ff");
      table.add(row);
    }
    // Trailing letters are handled like the gaps inside the loop: full heading rows under
    // print_all, otherwise one merged anchor row.
    if(print_all){
      while(cap_idx+1<cap_max){
        ++cap_idx;
        int u=cap_index0[cap_idx];
        EdbDoc.Container row=ROW_Template.duplicate();
        row.add(
            EdbDoc.createCell(EdbDoc.TextAlign.Left)
            .bgc(((cap_idx%2)!=0)?"#e0ffd0":"#e0e0ff")
            .add(
              EdbDoc.createBlock(HTML.Attr.v_id(ErdCommon.toHex08(u)),ErdCommon.HTML_class_cap)
              .add(
                new EdbDoc.Text(String.valueOf(Character.toChars(u)))
              )
              ,ErdCommon.BILINGUAL(japanese,ErdCommon.ERD_RtnTOP_ja,ErdCommon.ERD_RtnTOP_en)
            )
          ,
            EdbDoc.createCell(HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
          ,
            EdbDoc.createCell(HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
          ,
            EdbDoc.createCell(HTML.Attr.v_width(with_pc?"30%":"35%"),HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
          ,with_pc?
            EdbDoc.createCell(HTML.Attr.v_width("25%"),HTML.Style.Border_none,EdbDoc.TextAlign.Center).add(EdbDoc.Text.Blank)
            :null
          );
        table.add(row);
        ++num;
      }
    }else if(cap_idx+1<cap_max){
      EdbDoc.Container cell=EdbDoc.createCell(1,full_columns,EdbDoc.TextAlign.Left);

      while(cap_idx+1<cap_max){
        ++cap_idx;
        int u=cap_index0[cap_idx];
        cell.add(
          EdbDoc.createBlock(HTML.Attr.v_id(ErdCommon.toHex08(u)),ErdCommon.HTML_class_cap)
          .add(
            new EdbDoc.Text(String.valueOf(Character.toChars(u)))
          )
        );
      }

      table.add(ROW_Template.duplicate().add(cell));
      ++num;
    }
    // The table is printed only after it is complete, so the whole list is one element inside the
    // contents div.
    ep_html.print(table);

    ep_html.puts("</div>\n");

    ep_html.puts("\n");
    page.end(japanese);
  }

  /**
   * Lists only the persons in s_teachers, in erdMgr's person order, as one table. Its heading
   * shows how many were listed. org is dereferenced without a check, so callers must pass a
   * non-null organization.
   */
  static void makeTeacherIndexPage(ErdPage page,ErdOrganization org,Set<EdbEID> s_teachers,boolean japanese){
    EdbPrint ep_html=page.getHTML(japanese);

    ep_html.addEOI(ErdCommon.erdMgr.getTopOrganization());//すべての発行先に同一のEOIを付加

    page.begin(japanese);

    page.menu(japanese,false);

      ep_html.print(org.createPageTitle(page,japanese));//組織名
      org.makePageBodyAdditional(page,japanese);//body追加要素(JavaScriptなど)
      ep_html.print(org.createPageMenu(page,japanese));//機能メニュー表示

    {
      EdbDoc.Container table=EdbDoc.createTable(HTML.Style.Border_none,HTML.Attr.Width_p100);
      // Same base link mode as the full list, without the with_pc flag.
      int p_mode=124;
      if(ErdCommon.erd_specialEdition)p_mode|=0x80;

      int num=0;
      for(EdbEID eid:ErdCommon.erdMgr.getPersonOrder(japanese)){
        if(!eid.isValid())continue;
        // Membership in the caller's set is the only filter besides validity and page creation;
        // s_teachers must not be null.
        if(!s_teachers.contains(eid))continue;

        ErdPerson person_page=ErdPerson.createPage(eid,null,false);
        if(!person_page.page_is_created)continue;

        EdbDoc.Container row=EdbDoc.createTableRow(
              new HTML.Style("border-top","solid 2px"),new HTML.Style("border-left","solid 10px")
              ,new HTML.Style("border-color",person_page.titleToBackgroundColor(null))
            )
            .add(
                person_page.linktoPage(page,p_mode
                  ,japanese
                  ,(org==null||org.organization==null)?EdbEID.NULL:org.organization.eid())
            ).bgc("#e0ffd0");
        table.add(row);
        ++num;
      }

      // The subheading is printed after the loop because it includes num, the number of rows
      // added, for example "( 12 名 )" or "( 12 persons )". The table itself was only built so far
      // and appears below it.
      ep_html.print(
        EdbDoc.createHeading(2,page.getSubTitle(japanese)+" "
          +(new MLText("( "+num+" 名 )","( "+num+" persons )"))
          .get(japanese?MLText.JA:MLText.EN))
      );

      // The contents div holds an info box with a bilingual note and an external link that opens
      // in a new window, followed by the teacher table.
      EdbDoc.Container container=new EdbDoc.Container(
        EdbDoc.CT.Division
        ,HTML.Attr.v_class("contents")
        );
      container.add(
        new EdbDoc.Container(EdbDoc.CT.Division, HTML.Attr.v_class("infoBox"))
        .add(
          japanese
          ?EdbDoc.createParagraph()
            .add(
                new EdbDoc.Text("詳細な教育研究実施組織の情報については，「")
              ,new EdbDoc.Text("徳島大学 教育情報の公表").linkTo("https://www.tokushima-u.ac.jp/about/information/education_announce/",HTML.Attr.Target_blank)
              ,new EdbDoc.Text("」の４．教育研究実施組織を御覧ください，")
            )
          :EdbDoc.createParagraph()
            .add(
                new EdbDoc.Text(
                    "More detail information about the education organization can be found in \""
                )
              ,new EdbDoc.Text(
                "Announcement of Educational Information, Tokushima University"
                ).linkTo("https://www.tokushima-u.ac.jp/about/information/education_announce/",HTML.Attr.Target_blank)
              ,new EdbDoc.Text(
                    "\"."
                )
            )
        )
        ,table
      );
      ep_html.print(container);
    }
    // Unlike the other two methods, no contents div is opened with puts, so only the newline is
    // written before page.end.
    ep_html.puts("\n");
    page.end(japanese);
  }
}
