package jp.telvabex;

class CKPI_definition{
/**
 * Each call passes three grouping labels, a field name, the flag true, then the field's allowed
 * values. The group labels are separate literals in every call, so renaming one means editing
 * every call that shares it.
 */
static void registSelections() {
	CKPI.registSelection("教育実績", "授業担当", "正規生／非正規生／外国語による授業科目", "科目区分", true, 
		"教養","専門","教職","大学院"
		);
	
	CKPI.registSelection("教育実績", "授業担当", "正規生／非正規生／外国語による授業科目", "言語区分", true, 
		"日本語","英語","日本語と英語","その他外国語"
		);
	
	CKPI.registSelection("教育実績", "学生指導", "研究指導（主指導）／学生生活指導／留学生の受入", "学生身分", true, 
		"学部生","大学院生（修士）","大学院生（博士）","研究生・特別研究学生等","その他"
		);
	// The second allowed value is an empty string, so only one non-blank choice is listed.
	CKPI.registSelection("教育実績", "学生指導", "研究指導（主指導）／学生生活指導／留学生の受入", "在留資格区分", true, 
		"留学","")
		;
	
	CKPI.registSelection("研究実績", "論文", "論文", "学術論文サイト", true,
			"Web of ScienceまたはScopus","その他"
			);
	
	// The two values are the text strings "0" and "1", not numbers or booleans.
	CKPI.registSelection("研究実績", "論文", "論文", "国際共著論文フラグ", true,
			"0","1"
			);
	
	CKPI.registSelection("研究実績", "論文", "論文", "掲載種別", true,
			"研究論文","速報，短報，研究ノート等（学術雑誌）","速報，短報，研究ノート等（大学，研究機関紀要）", "研究発表要旨（国際会議）",
					"研究発表要旨（全国大会，その他学術会議）","機関テクニカルレポート，プレプリント等","総説・解説（学術雑誌）","総説・解説（国際会議プロシーディングズ）",
					"総説・解説（大学・研究所紀要）","総説・解説（商業誌）","総説・解説（その他）","講演資料等（セミナー，チュートリアル，講習，講義他）"
					,"書評, 文献紹介等","会議報告等","その他記事"
			);
	
	CKPI.registSelection("研究実績", "論文", "論文", "査読付き", true,
			"無し","有り"
			);
	
	CKPI.registSelection("研究実績", "論文", "論文", "招待論文", true,
			"無し","有り"
			);
	
	CKPI.registSelection("研究実績", "著書", "著書", "書籍種別", true,
			"単行本（学術書）","事典・辞書","教科書","調査報告書","単行本（一般書）",
			"地図", "音楽資料", "映像", "画像", "音声",
			"その他"
			);
	
	CKPI.registSelection("研究実績", "著書", "著書", "執筆区分", true,
			"単著","共著","単訳","共訳","編者","共編者","監修","その他","分担執筆"
			);
	
	CKPI.registSelection("研究実績", "技術移転", "知的財産権（出願・取得）", "国内外別", true,
			"国内","海外"
			);
	
	CKPI.registSelection("研究実績", "技術移転", "知的財産権（出願・取得）", "出願取得別", true,
			"出願","取得"
			);
	
	CKPI.registSelection("研究実績", "講演・発表", "国際会議等／国内会議等／その他研究発表", "会議区分", true, 	
			"国内会議","国際会議"
			);
	
	CKPI.registSelection("研究実績", "講演・発表", "国際会議等／国内会議等／その他研究発表", "会議種別", true, 	
			"口頭発表（一般）","口頭発表（招待・特別）","口頭発表（基調）","ポスター発表",
			"シンポジウム・ワークショップ　パネル（公募）",	"シンポジウム・ワークショップ　パネル（指名）",	"公開講演，セミナー，チュートリアル，講習，講義等",
			"メディア報道等",	"その他"
			);
	
	CKPI.registSelection("研究実績", "講演・発表", "国際会議等／国内会議等／その他研究発表", "招待の有無", true,"無し","有り");
	CKPI.registSelection("研究実績", "受賞", "教員の受賞", "受賞区分", true, "国内外の国際的学術賞",	"国際学会・会議・シンポジウム等の賞",	
			"国内学会・会議・シンポジウム等の賞","学会誌・学術雑誌による顕彰","出版社・新聞社・財団等の賞","その他の賞");

	CKPI.registSelection("研究実績", "外部資金受入", "外部資金受入", "外部資金種別", true, 
			"機関補助金",	"受託研究",	"受託事業・共同事業","共同研究");
	// The field name 区分 also appears under 診療 and 役職, so the name alone does not identify a field;
	// the preceding labels do.
	CKPI.registSelection("社会貢献実績", "学外委員", "学外委員", "区分",true, 
			"学協会","政府","自治体","その他"
			);
	CKPI.registSelection("社会貢献実績", "診療", "診療", "区分", true, 
			"診療・治療","研修医指導","他機関貢献"
			);
	CKPI.registSelection("大学運営実績", "学内委員", "学内委員", "全学_部局_委員会別", true, 	
			"全学","部局","メンター"
			);
	CKPI.registSelection("大学運営実績", "役職", "役職", "区分", true, 
			"学長・理事",	"Ⅰ種",	"Ⅱ種",	"Ⅲ種",	"全学組織長等",	"学内組織長等",	"その他役職"
			);
	CKPI.registSelection("研究者属性", "研究者属性", "研究者属性", "性別", true, 	
			"男","女"
			);
	
	CKPI.registSelection("研究者属性", "研究者属性", "研究者属性", "大学名", true, 	
			"広島大学","山口大学","愛媛大学","徳島大学"
			);
	
	CKPI.registSelection("研究者属性", "研究者属性", "研究者属性", "職名", true, 
			"教授","准教授","講師","助教","助手","病院助教","学長","理事","特任等その他フルタイム教員"
			);
	
	CKPI.registSelection("研究者属性", "研究者属性", "研究者属性", "職種名称", true, 
			"大学教員","フルタイム契約職員","役員"
			);
	}
}
