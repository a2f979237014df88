package jp.telvabex;

/**
 * Labels use full-width separators and contain no ASCII comma, so each row splits into exactly
 * five fields. Plain split(",") drops the trailing empty columns, leaving two; pass limit -1 to
 * keep all five.
 */
class CKPI_definition {
    // Comma-separated rows: label, table name, then three empty columns.
    static final String[] data_tables_csv =
        {"授業担当：正規生／非正規生／外国語による授業科目,class_responsible,,,",
        "学生指導：研究指導（主指導）／学生生活指導／留学生の受入,student_advising,,,",
        "学生指導：学生の海外派遣,international_student_advising,,,",
        "学生指導：博士学位授与,phd_advising,,,",
        "論文,paper,,,",
        "著書,book,,,",
        "知的財産権（出願・取得）,ip_right,,,",
        "知的財産権（移転）,patent_trans,,,",

        "講演・発表：国際会議等／国内会議等／その他研究発表,presentation,,,",
        "受賞：教員の受賞,teacher_award,,,",
        "受賞：学生の受賞,students_award,,,",

        "外部資金受入,external_fund,,,",
        "外部資金受入：寄附金_助成金含,donation,,,",
        "外部資金受入：科研費等,grant_in_aid,,,",
        "外部資金受入：治験,trial,,,",
        "外部資金受入：その他外部資金,other,,,",

        "招聘：研究者,invitation,,,",
        "派遣：教員,dispatch,,,",
        "社会教育,social_educ,,,",
        "学外委員,external_committee,,,",
        "診療,medical_care,,,",
        "学内委員,duty_add_allowance,,,",
        "役職,administrative_allowance,,,",
        "研究者属性,teacher,,,"
        };
}
