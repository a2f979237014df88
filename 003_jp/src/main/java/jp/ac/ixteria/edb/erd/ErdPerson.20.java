package jp.ac.ixteria.edb.erd;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import jp.ac.ixteria.db.common.MLText;
import jp.ac.ixteria.db.common.TextUtility;
import jp.ac.ixteria.db.logistics.ERAD;
import jp.ac.ixteria.db.logistics.KAKEN;
import jp.ac.ixteria.db.logistics.Scopus;
import jp.ac.ixteria.db.logistics.kaken.GrantAward;
import jp.ac.ixteria.db.utlf.UTLF;
import jp.ac.ixteria.db.utlf.UTLFException;
import jp.ac.ixteria.db.utlf.UTLFId;
import jp.ac.ixteria.db.utlf.content.UDict;
import jp.ac.ixteria.db.utlf.content.UObject;
import jp.ac.ixteria.db.utlf.content.UPath;
import jp.ac.ixteria.edb.EDB;
import jp.ac.ixteria.edb.EdbCaption;
import jp.ac.ixteria.edb.EdbCatalogue;
import jp.ac.ixteria.edb.EdbDate;
import jp.ac.ixteria.edb.EdbDate2;
import jp.ac.ixteria.edb.EdbDatum;
import jp.ac.ixteria.edb.EdbDoc;
import jp.ac.ixteria.edb.EdbEID;
import jp.ac.ixteria.edb.EdbPrint;
import jp.ac.ixteria.edb.EdbTuple;
import jp.ac.ixteria.edb.tuple.EdbOrganization;
import jp.ac.ixteria.edb.tuple.EdbPerson;

/**
 * Holds one person's gathered data and renders it as table cells for the Scopus master list and
 * the KAKEN person list.
 */
public class ErdPerson implements ImageObserver,ErdTable.DataProvider {
	EDB edb;
	EdbPerson person;
	Set<EdbEID> s_person;

	private EdbDate birthdate;
	private String sexString;
	EdbCatalogue ca_affiliate;
	{
		ca_affiliate=new EdbCatalogue();
	}

	/* ERAD */
	static ERAD.RIDHandler idhdr_ERAD_RID=ERAD.eradHandler;
	Set<UTLFId> s_erad_rid=new TreeSet<>();

	/* pseudo anonymization */
	private List<UDict> dict_pa=new ArrayList<>();
	List<UDict> pa_retireddate;

	/**
	 * Sorted, de-duplicated cell value printed one entry per line. As a TreeSet with natural
	 * ordering it rejects null entries.
	 */
	private static class SMValue extends TreeSet<String> {
		@Override
		public String toString() {
			StringBuilder sb=new StringBuilder();
			for (String s:this) {
				if (sb.length()>0) {
					sb.append("\n");
				}
				if (TextUtility.textIsValid(s)) {
					sb.append(s);
				}
			}
			return sb.toString();
		}
	}

	final SMValue s_DOIs=new SMValue();
	final SMValue s_PubMed_PMIDs=new SMValue();
	final SMValue s_CiNii_CRIDs=new SMValue();
	final SMValue s_scopus_eids=new SMValue();

	/* organizations already printed to the organization list */
	private static Set<EdbEID> s_scopus_printed_organization=new HashSet<>();

	/**
	 * Builds one master-list row whose cell order is fixed. As side effects, it prints newly seen
	 * organizations to ep2 and one row per directly assigned research cluster to ep3.
	 */
	EdbDoc.Content createScopusMasterlist(EdbPrint ep2,EdbPrint ep3){
		EdbDoc.Container container=new EdbDoc.Container();

		{
			// The sorted EID set gives a stable order. Unresolvable EIDs are skipped, and
			// mapping() runs before any data is read.
			TreeSet<EdbEID> s_eids=new TreeSet<>();
			s_eids.addAll(s_person);

			ArrayList<EdbPerson> l_persons=new ArrayList<>();
			for (EdbEID e:s_eids) {
				EdbPerson p=edb.getPerson(e);
				if (p==null) {
					continue;
				}
				p.mapping();
				l_persons.add(p);
			}

			/* names */
			{
				container.add(EdbDoc.createCell());

				container.add(EdbDoc.createCell(person.getNameEnglish()));
				for (String cxn:new String[] {"@.surname","@.givenname","@.middlename"}) {
					SMValue smv=new SMValue();
					for (EdbDatum datum:person.iterable(cxn)) {
						if (!datum.atPresent()) {
							continue;
						}
						smv.add(datum.getUsableEnglish());
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				for (String cxn:new String[] {"@.surname"}) {
					SMValue smv=new SMValue();
					// Collects surnames from the other linked person records, leaving out this
					// person's own record.
					for (EdbPerson p:l_persons) {
						if (p.eid().equals(person.eid())) {
							continue;
						}
						for (EdbDatum datum:p.iterable(cxn)) {
							if (!datum.atPresent()) {
								continue;
							}
							smv.add(datum.getUsableEnglish());
						}
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				{
					SMValue smv=new SMValue();
					for (EdbPerson p:l_persons) {
						if (p.eid().equals(person.eid())) {
							continue;
						}
						smv.add(p.getNameEnglish());
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				container.add(EdbDoc.createCell(person.getNameJapanese()));
				for (String cxn:new String[] {"@.surname","@.givenname"}) {
					SMValue smv=new SMValue();
					for (EdbDatum datum:person.iterable(cxn)) {
						if (!datum.atPresent()) {
							continue;
						}
						smv.add(datum.getUsableJapanese());
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}
				for (String cxn:new String[] {"@.surname"}) {
					SMValue smv=new SMValue();
					for (EdbPerson p:l_persons) {
						if (p.eid().equals(person.eid())) {
							continue;
						}
						for (EdbDatum datum:p.iterable(cxn)) {
							if (!datum.atPresent()) {
								continue;
							}
							smv.add(datum.getUsableJapanese());
						}
					}
					container.add(EdbDoc.createCell(smv.toString()));
				}

				String en="";
				String ja="";
				EdbEID title_eid=person.getTitle();
				// Without a valid title both title cells stay empty.
				if (title_eid.isValid()) {
					EdbCaption caption=edb.getCaption(title_eid);
					en=caption.getMainEnglish();
					ja=caption.getMainJapanese();
				}
				container.add(EdbDoc.createCell(en));
				container.add(EdbDoc.createCell(ja));

				/* organizations */
				Set<EdbEID> s_affiliates=new TreeSet<>();
				for (EdbDatum d:person.iterable("@.affiliation")) {
					if (!d.eidIsValid()) {
						continue;
					}
					// Only affiliations that the manager marks for listing are counted.
					if (!ErdCommon.erdMgr.tobeListing(d)) {
						continue;
					}
					EdbTuple otuple=edb.getTuple(d);
					if (otuple==null) {
						continue;
					}
					EdbEID oo=otuple.eid();
					int layer=sml_get_organization_layer(oo);
					// Organizations below layer 3 are collapsed to their layer-3 ancestor. A
					// negative layer drops the entry.
					if (layer>=4) { oo=sml_get_organization(oo,3); }
					if (layer>=0) {
						s_affiliates.add(oo);
					}
				}
				if (ca_affiliate!=null) {
					for (EdbEID o:ca_affiliate.eidList()) {
						EdbEID oo=o;
						int layer=sml_get_organization_layer(oo);
						if (layer>=4) { oo=sml_get_organization(oo,3); }
						if (layer>=0) {
							s_affiliates.add(oo);
						}
					}
				}
				// Iterates over a copy because the loop body removes from and adds to
				// s_affiliates.
				for (EdbEID o:new ArrayList<>(s_affiliates)) {
					EdbOrganization org=edb.getOrganization(o);
					if (org==null) {
						continue;
					}
					// In cluster mode only research clusters are kept. Otherwise clusters are
					// dropped, a skip-listed organization is replaced by its nearest ancestor not
					// on the list, and one whose Japanese name contains "プロジェクト" is replaced by
					// its parent.
					if (ScopusMasterlist.scopus_print_cluster) {
						if (!org.isResearchCluster()) {
							s_affiliates.remove(o);
						}
					} else {
						if (org.isResearchCluster()) {
							s_affiliates.remove(o);
						} else {
							Set<EdbEID> skip_org=new HashSet<>();
							{
								skip_org.add(new EdbEID(158312));
								skip_org.add(new EdbEID(164511));
							}
							if (skip_org.contains(o)) {
								s_affiliates.remove(o);
								EdbEID p=org.getParent();
								while (p.isValid() && skip_org.contains(p)) {
									EdbOrganization porg=edb.getOrganization(p);
									if (porg==null) {
										break;
									}
									p=porg.getParent();
								}
								if (p.isValid()) {
									s_affiliates.add(p);
								}
							} else {
								EdbCaption cap=org.getCaption(130);
								String name=cap.getMainJapanese();
								if (TextUtility.textIsValid(name)) {
									if (name.indexOf("プロジェクト")>=0) {
										s_affiliates.remove(o);
										EdbEID p=org.getParent();
										if (p.isValid()) {
											s_affiliates.add(p);
										}
									}
								}
							}
						}
					}
				}
				// Drops every ancestor of a listed organization, so only the most specific ones
				// remain. This runs over a copy for the same reason as above.
				for (EdbEID o:new ArrayList<>(s_affiliates)) {
					EdbEID oo=o;
					while (true) {
						EdbOrganization org=edb.getOrganization(oo);
						if (org==null) {
							break;
						}
						oo=org.getParent();
						if (oo.isValid()) {
							s_affiliates.remove(oo);
						} else {
							break;
						}
					}
				}
				List<EdbEID> l_affiliates=new ArrayList<>(s_affiliates);

				// Fixed slot count so that every row has the same columns. Affiliates beyond it
				// are never printed, only reported on stderr.
				int NORGs;
				if (ScopusMasterlist.scopus_print_cluster) {
					NORGs=10;
				} else {
					NORGs=7;
				}

				if (l_affiliates.size()>NORGs) {
					System.err.println("printScopusMasterlist: affiliates.size()="+l_affiliates.size());
				}
				// Two passes fill the same slots, first with the flag false and then true. Both
				// passes use the same list order.
				for (int no=0;no<NORGs;no++) {
					if (no<l_affiliates.size()) {
						container.add(createScopusOrganization(l_affiliates.get(no),false));
					} else {
						// Four blank cells stand in for a missing organization so that later
						// columns stay aligned.
						for (int layer=0;layer<4;layer++) {
							container.add(EdbDoc.createCell());
						}
					}
				}

				for (int no=0;no<NORGs;no++) {
					if (no<l_affiliates.size()) {
						container.add(createScopusOrganization(l_affiliates.get(no),true));
					} else {
						for (int layer=0;layer<4;layer++) {
							container.add(EdbDoc.createCell());
						}
					}
				}

				/* print organizations not yet listed */
				for (int no=0;no<NORGs;no++) {
					if (no<l_affiliates.size()) {
						EdbEID o=l_affiliates.get(no);
						for (int layer=0;layer<4;layer++) {
							EdbEID oo=sml_get_organization(o,layer);
							if (oo.isValid()) {

								// The set is static, so it is shared by every ErdPerson and every
								// call. Each organization reaches ep2 at most once per process,
								// and nothing here clears it. The check, add and print run under
								// one lock so that concurrent rows cannot print the same
								// organization twice.
								synchronized (s_scopus_printed_organization) {
									if (!s_scopus_printed_organization.contains(oo)) {
										s_scopus_printed_organization.add(oo);
										ep2.print(EdbDoc.createTableRow()
												.add(createScopusOrganization(oo,false),createScopusOrganization(oo,true))
												);
									}
								}

							}
						}
					}
				}

				/* if there is a research cluster assigned directly to the person */
				for (EdbEID o:l_affiliates) {
					EdbOrganization org=edb.getOrganization(o);
					if (org==null || !org.isResearchCluster()) {
						continue;
					}
					EdbDoc.Container row=EdbDoc.createTableRow();
					row.add(createScopusCluster(o));
					row.add(EdbDoc.createCell(person.getNameJapanese()));
					row.add(EdbDoc.createCell(person.getNameEnglish()));
					row.add(EdbDoc.createCell(""+person.eid()));
					SMValue smv=new SMValue();
					for (Scopus.ScopusAuId auid:person.getScopusAuIds()) {
						smv.add(auid.getLocalId(1));
					}
					row.add(EdbDoc.createCell(smv.toString()));
					ep3.print(row);
				}

				/* end of affiliation */
				container.add(EdbDoc.createCell());

				// There are three cases: recorded retirement dates, bracketed dates taken from the
				// pseudo-anonymization log, or a blank cell.
				if (hasBeenRetired()) { /* retired */
					SMValue smv=new SMValue();
					for (UDict dict:pa_retireddate) {
						smv.add(dict.getText(new UPath("DATE"),""));
					}
					container.add(EdbDoc.createCell(smv.toString()));
				} else if (dict_pa!=null) { /* accessable to pseudo anonymization log */
					SMValue smv=new SMValue();
					for (UDict dict:dict_pa) {
						// Log entries without "官名" are ignored.
						UObject uo=dict.getObject(new UPath("官名"));
						if (uo==null) {
							continue;
						}
						for (UDict rdict:dict.getObjectList(UDict.class,new UPath("退職等"))) {
							smv.add("["+rdict.getText(new UPath("DATE"),"")+"]");
						}
					}
					container.add(EdbDoc.createCell(smv.toString()));
				} else { /* otherwise */
					container.add(EdbDoc.createCell());
				}

				String email=person.getEMail();
				container.add(EdbDoc.createCell(TextUtility.textIsValid(email)?email:""));
			}

			// Researcher numbers are printed only when the resolver and dictionary are both
			// available. Otherwise one blank cell keeps the column.
			if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) {
				SMValue smv=new SMValue();
				for (UTLFId id_erad:s_erad_rid) {
					smv.add(idhdr_ERAD_RID.getResearcherNumber(id_erad));
				}
				container.add(EdbDoc.createCell(smv.toString()));
			} else {
				container.add(EdbDoc.createCell());
			}

			// Three cells are always added, either the NRID links with English and Japanese KAKEN
			// names or three blanks.
			if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) {
				SMValue smv=new SMValue();
				SMValue smv_kaken_en=new SMValue();
				SMValue smv_kaken_ja=new SMValue();
				for (UTLFId id_erad:s_erad_rid) {
					Set<GrantAward> s_ga=new TreeSet<>();
					String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
					try {
						UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
						// A null resolution skips this id entirely, so no NRID link is added for
						// it. A thrown exception instead falls through, so the link is still
						// added, with no names.
						if (u==null) {
							continue;
						}
						s_ga.addAll(GrantAward.parse(u,null));
					} catch (UTLFException|IOException ex) {
						System.err.println(ex);
					}

					StringBuilder builder=new StringBuilder();
					builder.append("000000000000").append(erad);
					// Left-pads the researcher number to 12 digits, keeping only the last 12, then
					// prefixes "1". For example, "12345678" becomes "000012345678", which gives
					// "1000012345678".
					String erad13="1"+builder.substring(builder.length()-12);

					// Names go through hash sets, but the SMValue they end in sorts them, so
					// output order is stable.
					Set<String> s_names_en=new HashSet<>();
					Set<String> s_names_ja=new HashSet<>();
					if (s_ga.size()>0) {
						for (GrantAward ga:s_ga) {
							String en="";
							String ja="";
							GrantAward.GA_Member m=ga.getMember(erad);
							if (m!=null) {
								MLText mlname=m.getFullName();
								en=mlname.get(MLText.ML.EN);
								ja=mlname.get(MLText.ML.JA);
							}
							// When the English and Japanese names are the same string, the script
							// decides which list the name goes to.
							if (TextUtility.textIsValid(en) && en.equals(ja)) {
								if (TextUtility.textIsEnglish(en)) {
									s_names_en.add(en);
								} else {
									s_names_ja.add(ja);
								}
							} else {
								if (TextUtility.textIsValid(en)) {
									s_names_en.add(en);
								}
								if (TextUtility.textIsValid(ja)) {
									s_names_ja.add(ja);
								}
							}
						}
					}

					/* ERAD_RID -> NInjaAL RID */
					smv.add("https://nrid.nii.ac.jp/en/nrid/"+erad13+"/");
					smv_kaken_en.addAll(s_names_en);
					smv_kaken_ja.addAll(s_names_ja);
				}
				container.add(EdbDoc.createCell(smv.toString()));
				container.add(EdbDoc.createCell(smv_kaken_en.toString()));
				container.add(EdbDoc.createCell(smv_kaken_ja.toString()));
			} else {
				container.add(EdbDoc.createCell());
				container.add(EdbDoc.createCell());
				container.add(EdbDoc.createCell());
			}

			container.add(EdbDoc.createCell("http://pub2.db.example/ERD/person/"+person.eid()+"/profile-en.html"));

			{
				container.add(EdbDoc.createCell());
			}

			if (birthdate!=null) {
				// With dates held as yyyymmdd integers, the difference divided by 10000 is whole
				// years. For example, (20240401-19800615)/10000=43, which is rounded down to 40
				// and printed as "40-45".
				int years=(edb.getPresentDate().intValue()-birthdate.intValue())/10000;
				years=(years/5)*5;
				container.add(EdbDoc.createCell(years+"-"+(years+5)));
			} else {
				container.add(EdbDoc.createCell());
			}
			String s=sexString;
			if (TextUtility.textIsValid(sexString)) {
				// Only the two listed values are mapped to M or F. Any other value is printed as
				// it is.
				switch (sexString) {
				case "男性":
					s="M";
					break;
				case "女性":
					s="F";
					break;
				}
			}
			container.add(EdbDoc.createCell(s));
			container.add(EdbDoc.createCell());

			{ /* EIDs */
				SMValue smv=new SMValue();
				for (EdbEID e:s_eids) {
					// This list writes logistics IDs, while the KAKEN list writes the raw EIDs.
					smv.add(""+e.createLogisticsId());
				}
				container.add(EdbDoc.createCell(smv.toString()));
			}

			{ /* Scopus AuIds */
				SMValue smv=new SMValue();
				for (Scopus.ScopusAuId auid:person.getScopusAuIds()) {
					smv.add(auid.getLocalId(1));
				}
				container.add(EdbDoc.createCell(smv.toString()));
			}

			container.add(EdbDoc.createCell(s_DOIs.toString()));
			container.add(EdbDoc.createCell(s_PubMed_PMIDs.toString()));
			// This is the only cell left out instead of blanked, so rows without CiNii IDs are one
			// cell shorter.
			if (!s_CiNii_CRIDs.isEmpty()) {
				container.add(EdbDoc.createCell(s_CiNii_CRIDs.toString()));
			}
			container.add(EdbDoc.createCell(s_scopus_eids.toString()));
		}

		return container;
	}

	EdbDate2 availablePeriod_regular=null;

	/**
	 * Builds the KAKEN person-list cells in a fixed order, with a blank cell wherever data is
	 * missing.
	 */
	private EdbDoc.Container createKakenPersonCells() {
		EdbDoc.Container container=new EdbDoc.Container();
		TreeSet<EdbEID> s_eids=new TreeSet<>();
		s_eids.addAll(s_person);
		container.add(EdbDoc.createCell(person.getNameJapanese()));
		String ja="";
		EdbEID title_eid=person.getTitle();
		if (title_eid.isValid()) {
			EdbCaption caption=edb.getCaption(title_eid);
			ja=caption.getMainJapanese();
		}
		container.add(EdbDoc.createCell(ja));
		container.add(EdbDoc.createCell(birthdate!=null?(""+birthdate.intValue()):""));
		container.add(EdbDoc.createCell(sexString));
		if (hasBeenRetired()) { /* retired */
			SMValue smv=new SMValue();
			for (UDict dict:pa_retireddate) {
				smv.add(dict.getText(new UPath("DATE"),""));
			}
			container.add(EdbDoc.createCell(smv.toString()));
		} else if (dict_pa!=null) { /* accessable to pseudo anonymization log */
			SMValue smv=new SMValue();
			for (UDict dict:dict_pa) {
				UObject uo=dict.getObject(new UPath("官名"));
				if (uo==null) {
					continue;
				}
				for (UDict rdict:dict.getObjectList(UDict.class,new UPath("退職等"))) {
					smv.add("["+rdict.getText(new UPath("DATE"),"")+"]");
				}
			}
			container.add(EdbDoc.createCell(smv.toString()));
		} else { /* otherwise */
			container.add(EdbDoc.createCell());
		}
		{
			EdbDate2 timespan=ErdCommon.erdMgr.getTimespan();
			String from="";
			String to="";
			// A date is printed only where the regular period differs from the overall timespan. A
			// blank cell means it matches that boundary, or that either period is unset.
			if (timespan!=null && availablePeriod_regular!=null) {
				EdbDate date;
				date=availablePeriod_regular.getDateFrom();
				if (!timespan.getDateFrom().equals(date)) {
					from=date.toUDate().getText();
				}
				date=availablePeriod_regular.getDateTo();
				if (!timespan.getDateTo().equals(date)) {
					to=date.toUDate().getText();
				}
			}
			container.add(EdbDoc.createCell(from));
			container.add(EdbDoc.createCell(to));
		}
		if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) { /* ERAD_RID */
			SMValue smv=new SMValue();
			for (UTLFId id_erad:s_erad_rid) {
				smv.add(idhdr_ERAD_RID.getResearcherNumber(id_erad));
			}
			container.add(EdbDoc.createCell(smv.toString()));
		} else {
			container.add(EdbDoc.createCell());
		}
		/* EIDs */
		{
			SMValue smv=new SMValue();
			for (EdbEID e:s_eids) {
				smv.add(""+e);
			}
			container.add(EdbDoc.createCell(smv.toString()));
		}
		{ /* staff number of the primary personnel record */
			UDict pdict=getPrimaryPersonnelDict();
			// The cell is empty when there is no primary personnel record.
			container.add(EdbDoc.createCell(pdict!=null ? pdict.getText(new UPath("職員番号"),"") : ""));
		}
		if (!s_erad_rid.isEmpty() && ErdCommon.utlfResolver!=null && ErdCommon.erd_kakenDict!=null) { /* ERAD_RID */
			SMValue smv=new SMValue();
			SMValue smv_kaken_en=new SMValue();
			SMValue smv_kaken_ja=new SMValue();
			for (UTLFId id_erad:s_erad_rid) {
				Set<GrantAward> s_ga=new TreeSet<>();
				String erad=idhdr_ERAD_RID.getResearcherNumber(id_erad);
				try {
					UTLF u=ErdCommon.utlfResolver.resolve(KAKEN.idHandler_API_GrantAwards_XML.createId(erad));
					if (u==null) {
						continue;
					}
					// Awards the person declined are left out here. Awards where the person is not
					// found as a member are kept.
					for (GrantAward ga:GrantAward.parse(u,null)) {
						GrantAward.GA_Member m=ga.getMember(erad);
						if (m!=null) {
							if (m.isDeclined()) {
								continue;
							}
						}
						s_ga.add(ga);
					}
				} catch (UTLFException|IOException ex) {
					System.err.println(ex);
				}

				StringBuilder builder=new StringBuilder();
				builder.append("000000000000").append(erad);
				String erad13="1"+builder.substring(builder.length()-12);

				Set<String> s_names_en=new HashSet<>();
				Set<String> s_names_ja=new HashSet<>();
				if (s_ga.size()>0) {
					for (GrantAward ga:s_ga) {
						String en="";
						String ja2="";
						GrantAward.GA_Member m=ga.getMember(erad);
						if (m!=null) {
							MLText mlname=m.getFullName();
							en=mlname.get(MLText.ML.EN);
							ja2=mlname.get(MLText.ML.JA);
						}
						if (TextUtility.textIsValid(en) && en.equals(ja2)) {
							if (TextUtility.textIsEnglish(en)) {
								s_names_en.add(en);
							} else {
								s_names_ja.add(ja2);
							}
						} else {
							if (TextUtility.textIsValid(en)) {
								s_names_en.add(en);
							}
							if (TextUtility.textIsValid(ja2)) {
								s_names_ja.add(ja2);
							}
						}
					}
				}

				/* ERAD_RID -> NInjaAL RID */
				smv.add("https://nrid.nii.ac.jp/en/nrid/"+erad13+"/");
				smv_kaken_en.addAll(s_names_en);
				smv_kaken_ja.addAll(s_names_ja);
			}
			container.add(EdbDoc.createCell(smv.toString()));
			container.add(EdbDoc.createCell(smv_kaken_en.toString()));
			container.add(EdbDoc.createCell(smv_kaken_ja.toString()));
		} else {
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
			container.add(EdbDoc.createCell());
		}
		container.add(EdbDoc.createCell("http://pub2.db.example/ERD/person/"+person.eid()+"/work-ja.html"));
		return container;
	}
}
